/*
 * Base for the remote-control fragments. It reaches the connected TV through the hosting
 * activity's Application, which must implement ISmartTvProvider. It shows or hides buttons while
 * wiring their click handler, and it casts the service named by the subclass to T.
 */
package com.jallaza.ssremotec.ui.common;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jallaza.ssremotec.ISmartTvProvider;

public abstract class BaseRemoteFragment<T> extends Fragment {
    /**
     * Returns null when the fragment has no activity or the Application is not an
     * ISmartTvProvider, so callers must check the result.
     */
    public ISmartTvProvider getTvProvider() {
        FragmentActivity activity =  getActivity();
        if (activity == null) return null;
        Application application = activity.getApplication();
        return application instanceof ISmartTvProvider ?
                (ISmartTvProvider)application : null;
    }

    public void bindButton(View root, int id, boolean enable, View.OnClickListener onClickListener) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            view.setOnClickListener(onClickListener);
        }
    }

    public T getService() {
        ISmartTvProvider provider = getTvProvider();
        if(provider != null && provider.getConnectedDevice() != null) {
            // Returns null when there is no provider or no connected device; the cast to T is
            // unchecked.
            return (T)provider.getConnectedDevice().getServiceByName(getServiceName());
        }
        return null;
    }

    protected abstract String getServiceName();
}
