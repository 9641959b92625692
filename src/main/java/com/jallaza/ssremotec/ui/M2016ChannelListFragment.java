package com.jallaza.ssremotec.ui;

import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.R;

/**
 * Channel list tab for TVs without the MainTVAgent2 channel service: the TV opens its own list.
 */
public class M2016ChannelListFragment extends M2016ChannelGuideFragment {

    @Override
    protected Keycode getKey() {
        return Keycode.KEY_CH_LIST;
    }

    @Override
    protected int getButtonText() {
        return R.string.open_tv_channel_list;
    }
}
