/*
 * Sends member-detail edits for the CRM screen to the server: focus level, label, gender, and
 * binding or unbinding a member to the current coach or membership user. One lazily created
 * instance holds the request queue, a wait dialog and one header listener. initVariable and
 * setOnResponseListener must therefore run before any send method, since those use all three
 * without a null check. Each send method shows the dialog, builds a form body from VolleyUtils
 * base params, posts it, and dismisses the dialog in both callbacks. A response code cn of 0
 * reports the value that was sent through the listener; any other code toasts the server message,
 * and a transport error toasts a fixed string.
 */
package cn.privatra.app.crm.util;

import android.app.Dialog;
import android.text.TextUtils;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.crm.model.ItemMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;

public class MemberDetailRequestUtil {

    /**
     * Created on the first getInstance call and then shared, so the queue, dialog and listener set
     * by one caller stay in place for the next until they are replaced.
     */
    private static MemberDetailRequestUtil mRequestInstance;

    private RequestQueue mQueue;
    /**
     * Shown at the start of every request and dismissed before the response is parsed, so a parse
     * failure still closes it.
     */
    private Dialog mWaitDialog;

    /**
     * Only one listener is kept; a later setOnResponseListener call also takes over the callbacks
     * of requests already in flight.
     */
    private OnMemberDetailHeaderResponseListener mHeaderResponseListener;

    public static MemberDetailRequestUtil getInstance () {
        if (null == mRequestInstance) {
            mRequestInstance = new MemberDetailRequestUtil();
        }
        return mRequestInstance;
    }

    public void initVariable (Dialog waitDialog, RequestQueue queue) {
        mWaitDialog = waitDialog;
        mQueue = queue;
    }

    /**
     * The member id goes under a key chosen by memberRole, and the owner fields are added only
     * when isDirectorToManageAllMember returns false. Example: a coach with userId 7 sets focus 3
     * on potential customer 42, giving labelLevel=3, potentialUserId=42, userType=2 and coacheId=7
     * when that check is false. A role other than Coach or Membership adds no owner fields, and a
     * memberRole outside the three handled ones sends no member id. url is relative and is
     * appended to Constant.ROOT_URL.
     */
    public void sendMemberFocusLabelLevelToServer (ItemUser.RoleType currentRoleType, ItemMemberListRelatedType.MemberRole memberRole, final int memberId, final int userId, final int focusValue, String url) {
        mWaitDialog.show();
        HashMap<String, String> body = VolleyUtils.getBaseHttpParams();
        body.put("labelLevel", String.valueOf(focusValue));

        // need to put the field according to the member type
        if (memberRole == ItemMemberListRelatedType.MemberRole.Member || memberRole == ItemMemberListRelatedType.MemberRole.PotentialMember) {
            body.put("vipUserId", String.valueOf(memberId));
        }
        if (memberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
            body.put("potentialUserId", String.valueOf(memberId));
        }

        if (!ItemMemberListRelatedType.isDirectorToManageAllMember(currentRoleType, memberRole)) {
            if (currentRoleType == ItemUser.RoleType.Coach) {
                body.put("userType", "2");
                body.put("coacheId", String.valueOf(userId));
            } else if (currentRoleType == ItemUser.RoleType.Membership) {
                body.put("userType", "3");
                body.put("membershipId", String.valueOf(userId));
            }
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, body, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // Reports focusValue as sent; the response is used only for its code and
                        // message.
                        mHeaderResponseListener.onResponseFocusLevel(focusValue);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    // The dialog is already dismissed here, so a malformed response only logs the
                    // stack trace, with no listener call and no toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                mWaitDialog.dismiss();
                ToastUtils.show(R.string.toast_member_detail_fail_to_set_focus);
            }
        });
    }


    /**
     * Maps the member id to its key by role in the same way as the focus request, but sends no
     * owner fields; on success the listener receives userLabel as sent.
     */
    public void sendMemberLabelToServer (ItemMemberListRelatedType.MemberRole memberRole, int memberId, final String userLabel, String url) {
        mWaitDialog.show();
        HashMap<String, String> body = VolleyUtils.getBaseHttpParams();
        body.put("userLabel", userLabel);
        // need to put the field according to the member type
        if (memberRole == ItemMemberListRelatedType.MemberRole.Member || memberRole == ItemMemberListRelatedType.MemberRole.PotentialMember) {
            body.put("vipUserId", String.valueOf(memberId));
        }
        if (memberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
            body.put("potentialUserId", String.valueOf(memberId));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, body, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mHeaderResponseListener.onResponseEditedLabel(userLabel);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                mWaitDialog.dismiss();
                ToastUtils.show(R.string.toast_member_detail_fail_to_set_label);
            }
        });
    }

    /**
     * Endpoint and type code depend on the current role. Membership uses unlink-membership with
     * type 1 for Member and 2 for PotentialCustomer, and a PotentialMember gets no type. Coach
     * uses untieCoach with potentialUser for PotentialCustomer and vipUser for every other role.
     * Here url already includes Constant.ROOT_URL, unlike the label and focus requests.
     */
    public void sendUnBindDataToServer(ItemUser.RoleType currentRole, final ItemMemberListRelatedType.MemberRole targetMemberRole, int id) {
        mWaitDialog.show();
        String url = "";
        HashMap<String, String> body = VolleyUtils.getBaseHttpParams();
        if (currentRole == ItemUser.RoleType.Membership) {
            url = Constant.ROOT_URL + "app/club/membership/maintain/unlink-membership";
            if (targetMemberRole == ItemMemberListRelatedType.MemberRole.Member) {
                body.put("type", "1");
            } else if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
                body.put("type", "2");
            }
        } else if (currentRole == ItemUser.RoleType.Coach) {
            url = Constant.ROOT_URL + "app/club/coache/untieCoach";
            if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
                body.put("type", "potentialUser");
            } else {
                body.put("type", "vipUser");
            }
        }
        // The id is sent for every role, including the branches that set no type.
        body.put("id", String.valueOf(id));

        VolleyUtils.post(mQueue, url, body, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // targetMemberRole is final so this callback can pick the toast text for
                        // the kind of member that was unbound.
                        if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
                            ToastUtils.show(R.string.toast_member_detail_has_unbind_potential_customer);
                        } else if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialMember) {
                            ToastUtils.show(R.string.toast_member_detail_has_unbind_potential_member);
                        } else {
                            ToastUtils.show(R.string.toast_member_detail_has_unbind_member);
                        }

                        // Reported as false after the toast, so the listener sees the member as no
                        // longer bound.
                        mHeaderResponseListener.onResponseBindStatus(false);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                mWaitDialog.dismiss();
                ToastUtils.show(R.string.toast_member_detail_fail_to_unbind);
            }
        });
    }

    /**
     * Membership binding splits by target: a Member goes to member-back keyed by vipUserId, and a
     * PotentialCustomer goes to bind-worker with type 1 and id. Coach binding always goes to
     * bindCoach with the same type strings as unbinding. Success shows no toast and reports true
     * to the listener.
     */
    public void sendBindDataToServer(ItemUser.RoleType currentRole, ItemMemberListRelatedType.MemberRole targetMemberRole, final int id) {
        mWaitDialog.show();
        String url = null;
        HashMap<String, String> body = VolleyUtils.getBaseHttpParams();

        if (currentRole == ItemUser.RoleType.Membership) {
            if (targetMemberRole == ItemMemberListRelatedType.MemberRole.Member) {

                url = Constant.ROOT_URL + "app/club/membership/maintain/member-back";
                body.put("vipUserId", String.valueOf(id));
            } else if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {

                url = Constant.ROOT_URL + "app/club/membership/maintain/bind-worker";
                body.put("type", "1");
                body.put("id", String.valueOf(id));
            }

        } else if (currentRole == ItemUser.RoleType.Coach) {

            url = Constant.ROOT_URL + "app/club/coache/bindCoach";
            if (targetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
                body.put("type", "potentialUser");
            } else {
                body.put("type", "vipUser");
            }
            body.put("id", String.valueOf(id));
        }
        VolleyUtils.post(mQueue, url, body, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mHeaderResponseListener.onResponseBindStatus(true);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                mWaitDialog.dismiss();
                ToastUtils.show(R.string.toast_member_detail_fail_to_bind);
            }
        });
    }


    /**
     * Changing gender resends the potential user's full record from item, through the add-edit
     * endpoint for the current role, together with the new gender. The focus level is sent as the
     * ordinal of personalFocus, so a personalFocus at ordinal 2 sends potentialUserLabelLevel=2.
     */
    public void sendGenderDataToServer(ItemUser.RoleType currentRoleType, int currentUserId, int memberId, final int genderValue, ItemMemberDetail item) {
        mWaitDialog.show();
        HashMap<String, String> body = VolleyUtils.getBaseHttpParams();
        body.put("realname", item.realName);
        body.put("potentialUserLabelLevel", String.valueOf(item.personalFocus.ordinal()));
        body.put("remark", item.remark);
        body.put("phone", item.phone);
        body.put("potentialUserId", String.valueOf(memberId));

        // source is sent only when memberSource exists with a non-empty name and a non-zero id;
        // otherwise the key is left out of the body.
        if (null != item.memberSource && !TextUtils.isEmpty(item.memberSource.name) && 0 != item.memberSource.id) {
            body.put("source", String.valueOf(item.memberSource.id));
        }
        // A currentUserId of 0 leaves out the owner id; for a coach this method uses the key
        // coachId, where the focus request uses coacheId.
        if (0 != currentUserId) {
            if (currentRoleType == ItemUser.RoleType.Coach) {
                body.put("coachId", String.valueOf(currentUserId));
            } else if (currentRoleType == ItemUser.RoleType.Membership) {
                body.put("membershipId", String.valueOf(currentUserId));
            }
        }
        body.put("gender", String.valueOf(genderValue));

        // The relative path is chosen by role, and Constant.ROOT_URL is prefixed at the post call
        // below.
        String url = null;
        if (currentRoleType == ItemUser.RoleType.Coach) {
            url = "app/club/coache/add-edit-potential-user";
        } else if (currentRoleType == ItemUser.RoleType.Membership) {
            url = "app/club/membership/maintain/add-edit-potential-user";
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, body, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mHeaderResponseListener.onResponseGender(genderValue);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                mWaitDialog.dismiss();
                ToastUtils.show(R.string.toast_member_detail_change_gender_fail);
            }
        });
    }

    public void setOnResponseListener(OnMemberDetailHeaderResponseListener listener) {
        mHeaderResponseListener = listener;
    }


    /**
     * Each callback receives the value the client sent, not one read from the response, and runs
     * only after a response with cn 0.
     */
    public interface OnMemberDetailHeaderResponseListener {
        void onResponseEditedLabel(String newLabelContent);

        void onResponseFocusLevel(int newFocusLevel);

        void onResponseGender(int newGenderValue);

        void onResponseBindStatus(boolean newBindStatus);
    }

}
