/*
 * Callback that receives the updated list of TV channels.
 */
package com.connectsdk.service.samsung;

import java.util.List;

public interface ISamsungChannelListener {
    void onChannelUpdated(List<TvChannel> items);
}
