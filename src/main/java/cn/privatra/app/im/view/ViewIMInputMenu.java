/*
 * Picture menu panel with two tappable areas, take picture and select picture, each forwarded to
 * an optional listener.
 */
package cn.privatra.app.im.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.privatra.app.R;

public class ViewIMInputMenu extends LinearLayout implements View.OnClickListener {

    private View layTakePic;
    private View laySelectPic;

    public ViewIMInputMenu(Context context) {
        this(context, null);
    }

    public ViewIMInputMenu(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view and wires both areas to this view's onClick; the context
     * is stored before init because inflation uses it.
     */
    public ViewIMInputMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private Context mContext;

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.view_im_input_menu, this);

        layTakePic = findViewById(R.id.lay_im_input_menu_take_picture);
        laySelectPic = findViewById(R.id.lay_im_input_menu_select_picture);

        layTakePic.setOnClickListener(this);
        laySelectPic.setOnClickListener(this);
    }

    /**
     * Stays null until setListener is called; clicks are ignored until then.
     */
    private InputMenuListener mListener;

    public void setListener(InputMenuListener listener) {
        this.mListener = listener;
    }


    /**
     * Implemented by ViewIMInput, which forwards both events to its host.
     */
    public interface InputMenuListener {
        public void onTakePicClick();

        public void onSelectPicClick();
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity, so only the two areas wired in init reach a callback.
        if (v == layTakePic) {
            if (mListener != null) {
                mListener.onTakePicClick();
            }
        } else if (v == laySelectPic) {
            if (mListener != null) {
                mListener.onSelectPicClick();
            }
        }
    }
}
