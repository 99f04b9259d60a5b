/*
 * Holds packets that wait on a user's profile in one queue per user id, and sends a single
 * USER_INFO lookup when the first packet for that user arrives. Later packets only join the
 * existing queue until removePendingQueue drops it, after which the next request starts a new
 * queue. SeenIdCache prevents a repeat lookup for ids it already holds, even after their queue has
 * been removed.
 */
package com.zalbetia.util;

import android.util.Log;

import com.zalbetia.cache.SeenIdCache;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class UserInfoRequests {
	private static final Map<Integer, Queue<Packet>> pendingRequests = new HashMap<Integer, Queue<Packet>>();
	private static final Map<Integer, Queue<Packet>> pendingInfo = new HashMap<Integer, Queue<Packet>>();

	/**
	 * Yêu cầu lấy thông tin user
	 * @param userId
	 * @param packet
	 */
	public static void requestUserInfo(int userId, Packet packet){
		Queue<Packet> queue = UserInfoRequests.pendingRequests.get(userId);
		if(queue==null){
			queue = new LinkedBlockingQueue<>();
			UserInfoRequests.pendingRequests.put(userId, queue);
			queue.add(packet);
			
			Log.i("TAG", "Gui yeu cau lay thong tin user");

			// If the id is already cached, no packet is sent here, so the new queue waits on the
			// answer to an earlier lookup.
			if (!SeenIdCache.getInstance().containsId(userId)) {
				Packet lookUp = new Packet(PacketType.USER_INFO);
				lookUp.putValue("userId", userId);
				PacketSender.getInstance().enqueue(lookUp);
				SeenIdCache.getInstance().addId(userId);
			}
		}else{ // Da goi yeu cau rui
			queue.add(packet);
		}
	}
	
	/**
	 * Returns null when no request is waiting for this user.
	 */
	public static Queue<Packet> getPendingQueue(int userId){
		return UserInfoRequests.pendingRequests.get(userId);
	}
	
	public static void removePendingQueue(int userId){
		UserInfoRequests.pendingRequests.remove(userId);
	}
	
}
