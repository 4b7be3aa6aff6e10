/*
 * Renders one stored WifiNet on a canvas as four text lines: the SSID in bold, then gateway MAC,
 * LAN and a state word, with a light grey divider underneath. The row that hosts it must call
 * setNetItem before the view draws, and while no network is set onDraw paints nothing of its own.
 */
package com.mellevan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mellevan.android.MainActivity;
import com.mellevan.android.R;
import com.mellevan.android.device.WifiNet;

/**
 * Draws one saved network of the networks page: SSID, gateway MAC, LAN and state, one line each.
 */
public class NetItemView extends View {

    private MainActivity mainActivity;
    private WifiNet net;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size is read once, when the view is built, so a change of the dimension only
        // shows in views built afterwards.
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setNetItem(WifiNet net) {
        this.net = net;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (net == null) {
            return;
        }

        // Active networks get the title colour, all others the default colour.
        paint.setColor(getResources().getColor(net.isActive() ? R.color.itemTitle : R.color.itemDefault));
        paint.setFakeBoldText(true);
        // Baselines step by 1.6 times the text size, and the left margin is one text size. With a
        // 20 px font the four lines sit at y = 32, 64, 96 and 128 and start at x = 20.
        float lineHeight = paint.getTextSize() * 1.6F;
        float x = paint.getTextSize();
        canvas.drawText(net.getSsid(), x, lineHeight, paint);

        // Bold is switched off again because the same Paint serves the remaining lines on every
        // draw.
        paint.setFakeBoldText(false);
        canvas.drawText(net.getMac(), x, lineHeight * 2, paint);
        canvas.drawText(net.getLan(), x, lineHeight * 3, paint);
        canvas.drawText(stateText(net.getActiveState()), x, lineHeight * 4, paint);

        paint.setColor(Color.LTGRAY);
        // The divider lies on the last pixel row, getHeight() - 1, so it stays inside the view's
        // bounds.
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
    }

    /**
     * The states MainFragment stores: 1 active, 0 and -1 not active, -2 ignored.
     */
    private String stateText(int state) {
        // Any value other than 1 and -2 falls to the default text.
        switch (state) {
            case 1:
                return "active";
            case -2:
                return "ignored";
            default:
                return "not active";
        }
    }
}
