/*
 * Shows the TV's channel list with a few remote keys, and tunes the TV when a row is tapped.
 * onCreateView registers this fragment as the service's channel listener and requests the list.
 * onChannelUpdated then fills the adapter and swaps the waiting views for the list. onDestroyView
 * unregisters and drops the list view so late callbacks change nothing. A tap sends an XML channel
 * description to the service and counts toward an occasional full-screen ad, while the key buttons
 * send key codes through the connected device's KeyControl, with volume keys repeating every 250
 * ms while held.
 */
package com.jallaza.ssremotec.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.Samsung2013TVMainService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.ISamsungChannelListener;
import com.connectsdk.service.samsung.Keycode;
import com.connectsdk.service.samsung.TvChannel;
import com.jallaza.ssremotec.IBillingManager;
import com.jallaza.ssremotec.IFullAdsProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.BaseRemoteFragment;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

import java.util.List;

public class ChannelListFragment extends BaseRemoteFragment<Samsung2013TVMainService> implements View.OnClickListener, AdapterView.OnItemClickListener, ISamsungChannelListener {
    /**
     * Shown together with waitingTextView while no channel list is available; setListVisible
     * always sets them opposite to channelListView.
     */
    View waitingView;
    View waitingTextView;
    ListView channelListView;
    private ChannelListAdapter adapter;
    /**
     * Static, so the count of channel selections carries across fragment instances for the life of
     * the process; showAdIfNeeded uses it to space out ads.
     */
    static int adShowCount = 0;

    @Override
    protected String getServiceName() {
        return "Samsung2013TVMainService";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ch_list, container, false);
        this.channelListView = (ListView) view.findViewById(R.id.channel_list);
        // Stays hidden until onChannelUpdated receives a non-empty list.
        channelListView.setVisibility(View.GONE);
        this.waitingView = view.findViewById(R.id.channel_waiting);
        this.waitingTextView = view.findViewById(R.id.channel_waiting_text);
        Samsung2013TVMainService service = getService();
        // Without the service nothing is bound or registered and adapter stays null, so the
        // fragment only ever shows its waiting views.
        if (service != null) {
            bindButton(view, R.id.btn_info, true, this);
            bindButton(view, R.id.btn_mute, true, this);
            bindButton(view, R.id.btn_volume_up, true, this);
            bindButton(view, R.id.btn_volume_down, true, this);

            // Only the two volume keys auto-repeat on a long press.
            setRepeatingButton(view, R.id.btn_volume_up);
            setRepeatingButton(view, R.id.btn_volume_down);

            // The listener is registered before the request so that the reply reaches
            // onChannelUpdated.
            service.registerChannelListListener(this);
            service.getChannelList();
            adapter = new ChannelListAdapter(getContext(), R.layout.fragment_beam_contents_item);
            channelListView.setOnItemClickListener(this);
            channelListView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Samsung2013TVMainService service = getService();
        if (service != null) {
            // Stops channel callbacks; nulling channelListView also makes setListVisible a no-op
            // for any callback that still arrives.
            service.unregisterChannelList();
            adapter = null;
            channelListView.setAdapter(null);
            channelListView = null;
        }
    }

    private void setRepeatingButton(View view, int buttonId) {
        final ImageButton button = (ImageButton) view.findViewById(buttonId);
        // Returning true consumes the long press, so releasing the button does not fire one extra
        // ordinary click.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // While the finger stays down each tick reschedules itself 250 ms ahead
                        // and fires onClick, so one step is sent at once and one every 250 ms;
                        // holding for one second sends about five volume steps.
                        if (button.isPressed()) {
                            button.postDelayed(this, 250); //Speed
                            button.performClick();
                        } else {
                            // On release the loop stops reposting and the button is redrawn.
                            button.postInvalidate();
                            button.invalidate();
                        }
                    }
                };
                // Kick off the loop
                button.post(r);
                return true;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            // The adapter holds TvChannel objects in list order, so the clicked position maps
            // straight to a channel.
            TvChannel item = adapter.getChannel(position);
            // Type, major, minor, PTC and program number are wrapped in a Channel XML element and
            // handed to the service as one string.
            StringBuilder sb = new StringBuilder();
            sb.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;");
            sb.append("&lt;Channel&gt;");
            sb.append("&lt;ChType&gt;").append(item.getTypeApi()).append("&lt;/ChType&gt;");
            sb.append("&lt;MajorCh&gt;").append(item.getMajor()).append("&lt;/MajorCh&gt;");
            sb.append("&lt;MinorCh&gt;").append(item.getMinor()).append("&lt;/MinorCh&gt;");
            sb.append("&lt;PTC&gt;").append(item.getPtc()).append("&lt;/PTC&gt;");
            sb.append("&lt;ProgNum&gt;").append(item.getProgNum()).append("&lt;/ProgNum&gt;");
            sb.append("&lt;/Channel&gt;");

            Samsung2013TVMainService service = getService();
            if (service != null) {
                service.setChannel(sb.toString());
                // Counted only when the channel change was actually sent to a service.
                showAdIfNeeded();
            }
        }
    }

    private void showAdIfNeeded() {
        FragmentActivity parentActivity = getActivity();
        // Incremented before any check, so selections count even when no ad can be shown.
        ++adShowCount;
        if (parentActivity != null && parentActivity instanceof IFullAdsProvider) {
            // show ads
            IBillingManager billingManager = (IBillingManager) getActivity().getApplication();

            if (billingManager != null) {
                IItemInfo purchaedItem = billingManager.getItemInfo();

                // Ads apply only when there is no item info or the item is not billable; otherwise
                // the count keeps rising but nothing is shown.
                if (purchaedItem == null || !purchaedItem.isBillable()) {
                    // Every seventh selection overall, e.g. counts 7 and 14, shows a full ad; the
                    // other six in each run of seven do not.
                    if (0 == (adShowCount % 7)) {
                        IFullAdsProvider adsProvider = (IFullAdsProvider) parentActivity;
                        adsProvider.showFullAds();
                    }
                }
            }
        }
    }

    private void setListVisible(boolean visible) {
        // Null after onDestroyView, which makes late callbacks harmless.
        if (channelListView != null) {
            channelListView.setVisibility(visible ? View.VISIBLE : View.GONE);
            waitingView.setVisibility(visible ? View.GONE : View.VISIBLE);
            waitingTextView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Sends nothing when no device is connected or it lacks KeyControl; ids other than the
        // four bound buttons are ignored.
        ConnectableDevice tv = getTvProvider().getConnectedDevice();
        if (tv != null) {
            KeyControl remote = tv.getCapability(KeyControl.class);
            if (remote != null) {
                switch (v.getId()) {
                    case R.id.btn_info:
                        remote.sendKeyCode(Keycode.KEY_INFO, null);
                        break;
                    case R.id.btn_mute:
                        remote.sendKeyCode(Keycode.KEY_MUTE, null);
                        break;
                    case R.id.btn_volume_up:
                        remote.sendKeyCode(Keycode.KEY_VOLUP, null);
                        break;
                    case R.id.btn_volume_down:
                        remote.sendKeyCode(Keycode.KEY_VOLDOWN, null);
                        break;


                }
            }
        }
    }

    @Override
    public void onChannelUpdated(final List<TvChannel> channelList) {
        FragmentActivity activity = getActivity();
        // Callbacks can arrive after the activity is gone or finishing, and are dropped then.
        if (activity != null && !activity.isFinishing()) {
            if (channelList != null && !channelList.isEmpty()) {
                // adapter is null when no service was found at view creation, yet the list is
                // still made visible.
                if (adapter != null) {
                    adapter.clear();
                    adapter.addAll(channelList);
                    adapter.notifyDataSetChanged();
                }
                setListVisible(true);
            } else {
                // A null or empty list brings back the waiting views without clearing rows already
                // in the adapter.
                setListVisible(false);
            }
        }
    }

    /**
     * Raw ArrayAdapter whose items are TvChannel objects; getView inflates its own row layout and
     * caches each row's TextViews in a ViewHolder stored as the view's tag.
     */
    public static class ChannelListAdapter extends ArrayAdapter {

        public ChannelListAdapter(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public Object getItem(int position) {
            // Routed through getChannel so both accessors return the same item.
            return getChannel(position);
        }

        public TvChannel getChannel(int position) {
            return (TvChannel) super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // A fresh row is inflated and its views looked up once; a recycled row reuses the
            // holder kept in its tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.listitem_tv_channel, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.ch_name);
                holder.providerView = (TextView) view.findViewById(R.id.ch_provider);
                holder.typeView = (TextView) view.findViewById(R.id.ch_type);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            TvChannel data = getChannel(position);
            // A null item leaves whatever text the recycled row already showed.
            if (data != null) {
                holder.nameView.setText(data.getName());
                holder.providerView.setText(data.getProvider());
                holder.typeView.setText(data.getTypeName());
            }

            return view;
        }

        static class ViewHolder {
            public TextView nameView;
            public TextView providerView;
            public TextView typeView;
        }
    }
}
