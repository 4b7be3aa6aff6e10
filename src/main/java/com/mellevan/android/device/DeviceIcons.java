package com.mellevan.android.device;

import com.mellevan.android.R;

/**
 * Maps stored device type numbers to drawable ids.
 */
public class DeviceIcons
{
    /**
     * Types 0 to 10 each have a normal icon and an _r variant, and trusted picks the normal one.
     * Any other type returns 0, which is no resource.
     */
    public static int getDeviceIcon(int type, boolean trusted) {
        int resId = 0;

        switch (type) {
            case 0:     // Other device
                resId = trusted ? R.drawable.ic_device_others : R.drawable.ic_device_others_r;
                break;
            case 1:     // router
                resId = trusted ? R.drawable.ic_device_router : R.drawable.ic_device_router_r;
                break;
            case 2:     // laptop
                resId = trusted ? R.drawable.ic_device_notebook : R.drawable.ic_device_notebook_r;
                break;
            case 3:     // desktop
                resId = trusted ? R.drawable.ic_device_desktop : R.drawable.ic_device_desktop_r;
                break;
            case 4:     // smartphone
                resId = trusted ? R.drawable.ic_device_mobile : R.drawable.ic_device_mobile_r;
                break;
            case 5:     // tablet
                resId = trusted ? R.drawable.ic_device_tablet : R.drawable.ic_device_tablet_r;
                break;
            case 6:     // printer
                resId = trusted ? R.drawable.ic_device_printer : R.drawable.ic_device_printer_r;
                break;
            case 7:     // smart TV
                resId = trusted ? R.drawable.ic_device_tv : R.drawable.ic_device_tv_r;
                break;
            case 8:     // file server
                resId = trusted ? R.drawable.ic_device_nas : R.drawable.ic_device_nas_r;
                break;
            case 9:     // media player
                resId = trusted ? R.drawable.ic_device_play : R.drawable.ic_device_play_r;
                break;
            case 10:     // camera
                resId = trusted ? R.drawable.ic_device_cam : R.drawable.ic_device_cam_r;
                break;
        }
        return resId;
    }
}
