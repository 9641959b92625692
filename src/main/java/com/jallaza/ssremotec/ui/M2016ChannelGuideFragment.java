package com.jallaza.ssremotec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.BaseRemoteFragment;

/**
 * Guide tab for TVs without the MainTVAgent2 channel service: one button that asks the TV to open
 * its own guide through the "Samsung TV" service.
 */
public class M2016ChannelGuideFragment extends BaseRemoteFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    protected Keycode getKey() {
        return Keycode.KEY_GUIDE;
    }

    protected int getButtonText() {
        return R.string.open_tv_guide;
    }

    @Override
    protected String getServiceName() {
        return "Samsung TV";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m2016_channel, container, false);
        Button button = (Button) view.findViewById(R.id.btn_open_tv);
        button.setText(getButtonText());
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Samsung2013TVRemoteService service = getService();
        if (service != null) {
            service.sendKeyCode(getKey(), null);
        }
    }
}
