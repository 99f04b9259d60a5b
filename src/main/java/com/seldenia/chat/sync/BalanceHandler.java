/*
 * Reads the result and the balance from the reply and hands the balance to the connection listener
 * through onIndexSelected, but only on success.
 */
package com.seldenia.chat.sync;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.packet.Packet;

import org.json.JSONException;

/**
 * Handles the CHARGING_GET_BALANCE reply ("r", "tmpId", "balance"). The balance goes to the
 * listener given to SeldeNiaSdk.setConnectionListener, which is what asks for it.
 */
public final class BalanceHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            int balance = packet.getInteger("balance");
            // Both fields must parse even when r is not 1, so a missing "balance" throws and
            // nothing is delivered; with no listener set, the balance is dropped.
            if (r == 1 && SeldeNiaSdk.getInstance().getConnectionListener() != null) {
                SeldeNiaSdk.getInstance().getConnectionListener().onIndexSelected(balance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
