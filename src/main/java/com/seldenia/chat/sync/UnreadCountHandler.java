/*
 * Passes the result code to onIndexRemoved of the connection listener.
 */
package com.seldenia.chat.sync;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.packet.Packet;

import org.json.JSONException;

/**
 * Handles the CHARGING_TOPUP reply ("r", "tmpId") to SeldeNiaSdk.sendPresence: the result code
 * goes to the listener given to SeldeNiaSdk.setConnectionListener.
 */
public final class UnreadCountHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            // Unlike BalanceHandler, this delivers every result, failures included, so the
            // listener must check the code; with no listener set, the code is dropped.
            if (SeldeNiaSdk.getInstance().getConnectionListener() != null) {
                SeldeNiaSdk.getInstance().getConnectionListener().onIndexRemoved(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
