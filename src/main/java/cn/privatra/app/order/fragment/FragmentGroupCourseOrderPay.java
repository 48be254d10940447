/*
 * Member booking page where the user picks a card to charge and, when the course has seats, a seat
 * number, then confirms. bindData sets up the seat list and, only when the course charges card
 * times, loads the cards: from the course detail in the old booking flow, or from the server
 * otherwise. mSelectedCard is set from two sides: the adapter reports a default card through
 * onSelectedItem, and user taps go through onItemClick. onClick checks that the required choices
 * are made, then postCourseOrder adds card and seat to the shared course parameters before the
 * base class submits.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterGroupCourseOrderPayCardsList;
import cn.privatra.app.club.model.ItemPayCourseOrderCard;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.MeasuredListView;
import cn.privatra.app.order.model.ItemCourseOrderPaySeatNumber;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.view.ViewGroupCourseOrderSeatNumberList;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 团课预约（会员）：选择用来预约的卡和座位号，确认后提交预约，
 * 结果交给 ActivityGroupCourseOrder 切换到成功（1）或失败（2）页面。
 */
public class FragmentGroupCourseOrderPay extends BaseFragmentGroupCourseOrder implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterGroupCourseOrderPayCardsList.OnSelectTimeCardListener, ViewGroupCourseOrderSeatNumberList.OnSelectedSeatNumberListener {

    private RequestQueue mQueue;

    private TextView tvCardsTitle;
    private MeasuredListView lvCards;
    private TextView tvNoCard;
    private ViewGroupCourseOrderSeatNumberList laySeatNumbers;
    private TextView tvConfirm;

    private AdapterGroupCourseOrderPayCardsList mAdapter;
    private List<ItemPayCourseOrderCard> mCards;
    /**
     * Null until the adapter or a tap picks a card, and reset on every reload, so a card from an
     * earlier list is not submitted.
     */
    private ItemPayCourseOrderCard mSelectedCard;
    /**
     * Index into mItem.seatNumbers reported by the seat view; -1 means no seat has been chosen.
     */
    private int mSelectedSeatPosition = -1;

    public static FragmentGroupCourseOrderPay getFragment(ItemGroupCourseOrderDetail item) {
        FragmentGroupCourseOrderPay fragment = new FragmentGroupCourseOrderPay();
        fragment.setArguments(getArgs(item));
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_group_course_order_pay, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        initOrderVariable();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterGroupCourseOrderPayCardsList(mActivity);
        // Must be set before the first card list is handed to the adapter, which reports its
        // default time card through it.
        mAdapter.setDefaultSelectedTimeCard(this);
        mCards = new ArrayList<>();
    }

    private void initView() {
        tvCardsTitle = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_cards_title);
        tvCardsTitle.setText(R.string.txt_group_course_order_pay_choose_card);
        lvCards = (MeasuredListView) mView.findViewById(R.id.lv_group_course_order_pay_cards);
        lvCards.setAdapter(mAdapter);
        tvNoCard = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_no_card);
        tvNoCard.setText(R.string.txt_group_course_order_pay_no_usable_card);
        laySeatNumbers = (ViewGroupCourseOrderSeatNumberList) mView.findViewById(R.id.view_group_course_order_pay_seat_numbers);
        tvConfirm = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_confirm);
        tvConfirm.setText(R.string.txt_group_course_order_pay_confirm);
    }

    private void initListener() {
        lvCards.setOnItemClickListener(this);
        laySeatNumbers.setSeatNumberListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        laySeatNumbers.setSeatNumberData(mItem.isShowSeatNumbers, mItem.seatNumbers);
        if (mItem.isNeedReduceCardTimes) {
            tvCardsTitle.setVisibility(View.VISIBLE);
            lvCards.setVisibility(View.VISIBLE);
            updateCardList();
        } else {
            // No card is charged for this course, so it can be booked straight away.
            tvCardsTitle.setVisibility(View.GONE);
            lvCards.setVisibility(View.GONE);
            tvNoCard.setVisibility(View.GONE);
            // Without a card list refreshCardList never runs, so the button is enabled here
            // instead.
            tvConfirm.setEnabled(true);
        }
    }

    /**
     * 重新读取可用来预约的卡（从失败页回来时也会调用，卡的剩余次数可能已经变化）
     */
    public void updateCardList() {
        // Returns early when the view is gone or no card is charged, because the card views are
        // hidden in that case.
        if (mView == null || !mItem.isNeedReduceCardTimes) return;
        mSelectedCard = null;
        if (mItem.isOldCourseOrderPay) {
            // 老版本预约：使用课程详情里带回的私教卡，剩余次数大于 0 才能用
            List<ItemPayCourseOrderCard> cards = new ArrayList<>();
            if (mItem.cardList != null) {
                for (ItemPayCourseOrderCard card : mItem.cardList) {
                    // The same card objects come back on every reload, so an old selection flag is
                    // cleared first.
                    card.isSelected = false;
                    // For example, a card with 0 times left stays in the list but is marked
                    // unusable, so tapping it shows the disable prompt instead of selecting it.
                    card.isCardEnableUse = card.cardRemainTimes > 0;
                    cards.add(card);
                }
            }
            refreshCardList(cards);
            return;
        }
        // Both callbacks dismiss the dialog before the view check, so it cannot stay open after
        // the page is gone.
        dialogWait.show();
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/syllabuses/getSubscribeCardList", getCourseParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                if (mView == null) return;
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        refreshCardList(ItemPayCourseOrderCard.parseEnableUseOrderCards(base.data, mActivity));
                        return;
                    }
                    ToastUtils.show(base.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                }
                // Any failure shows the no-card text and leaves confirm disabled, rather than
                // keeping the previous list.
                refreshCardList(new ArrayList<ItemPayCourseOrderCard>());
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                if (mView == null) return;
                ToastUtils.show(R.string.toast_network_error);
                refreshCardList(new ArrayList<ItemPayCourseOrderCard>());
            }
        });
    }

    private void refreshCardList(List<ItemPayCourseOrderCard> cards) {
        mCards = cards;
        mSelectedCard = null;
        // A usable time card is picked by the adapter through onSelectedItem.
        mAdapter.notifyDataSetChanged(mCards);
        // An empty list disables confirm. With one or more cards, confirm is enabled even if none
        // is selected yet, and onClick then asks for a card.
        tvNoCard.setVisibility(mCards.size() == 0 ? View.VISIBLE : View.GONE);
        tvConfirm.setEnabled(mCards.size() > 0);
    }

    private boolean isCardUsable(ItemPayCourseOrderCard card) {
        // A card can be selected only when it is enabled for use and its isOnLeave flag is false.
        return card.isCardEnableUse && !card.isOnLeave;
    }

    @Override
    public void onSelectedItem(ItemPayCourseOrderCard card) {
        mSelectedCard = card;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter's count are ignored, so getItem is only called with a
        // valid index.
        if (position >= mAdapter.getCount()) return;
        ItemPayCourseOrderCard card = mAdapter.getItem(position);
        if (!isCardUsable(card)) {
            // Shows the card's own reason when it has one, and a generic message otherwise.
            ToastUtils.show(TextUtils.isEmpty(card.cardDisableUsePrompt)
                    ? getString(R.string.txt_group_course_order_pay_card_disable) : card.cardDisableUsePrompt);
            return;
        }
        // The adapter updates its selected marks for this position, and mSelectedCard is kept in
        // step with it.
        mAdapter.notifyCardStatus(position);
        mSelectedCard = card;
    }

    @Override
    public void backSeatNumberSelectedPosition(int position) {
        mSelectedSeatPosition = position;
    }

    @Override
    public void onClick(View v) {
        if (v == tvConfirm) {
            // A card is required only when the course charges card times.
            if (mItem.isNeedReduceCardTimes && mSelectedCard == null) {
                ToastUtils.show(R.string.toast_group_course_order_pay_choose_card);
                return;
            }
            // A seat is required only when seats are shown and at least one exists; with a null or
            // empty list the booking goes through without one.
            if (mItem.isShowSeatNumbers && mItem.seatNumbers != null && mItem.seatNumbers.size() > 0 && mSelectedSeatPosition < 0) {
                ToastUtils.show(R.string.toast_group_course_order_pay_choose_seat_number);
                return;
            }
            postCourseOrder();
        }
    }

    private void postCourseOrder() {
        HashMap<String, String> params = getCourseParams();
        if (mItem.isNeedReduceCardTimes && mSelectedCard != null) {
            // The card id is sent only for courses that charge card times, and cardType is added
            // only when the card has one.
            params.put("cardId", String.valueOf(mSelectedCard.cardId));
            if (mSelectedCard.cardType != null) {
                params.put("cardType", mSelectedCard.cardType.typeValue);
            }
        }
        // For 3 seats and position 1, seatNumbers.get(1).numberValue is sent; a position of -1 or
        // 3 adds no seat parameter.
        if (mSelectedSeatPosition >= 0 && mItem.seatNumbers != null && mSelectedSeatPosition < mItem.seatNumbers.size()) {
            ItemCourseOrderPaySeatNumber seat = mItem.seatNumbers.get(mSelectedSeatPosition);
            params.put("seatNumber", String.valueOf(seat.numberValue));
        }
        postCourseOrder(params, tvConfirm);
    }
}
