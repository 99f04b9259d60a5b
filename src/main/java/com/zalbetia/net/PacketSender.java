/*
 * Sends packets in order from a single thread. Callers enqueue packets, and run takes each one.
 * When slaveConnected is true it sends the packet on masterConnection; otherwise it parks the
 * packet in deferredQueue, which flushDeferred moves back once connected. Message, sticker and
 * location packets also get a timer task. After 15 seconds it either resends the packet, or, after
 * repeated attempts, closes the connection and marks the stored message and conversation as
 * failed.
 */
package com.zalbetia.net;

import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketSender extends Thread {
	/**
	 * These are raw queues. run acts only on Packet instances; any other object is taken and
	 * dropped.
	 */
	private final LinkedBlockingQueue outgoingQueue;
	/**
	 * Resend tasks are keyed by the packet's version value, which the failure path also uses to
	 * look up the stored message. Scheduling again for the same version replaces the map entry.
	 */
	public static final Map<Integer, TimerTask> pendingResends = new HashMap<Integer, TimerTask>();
	private final Timer timer = new Timer();
	private final LinkedBlockingQueue deferredQueue;

	private boolean running = false;

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialisation makes that thread-safe.
	 */
	private static class InstanceHolder {
		private static final PacketSender instance = new PacketSender();
	}

	public static PacketSender getInstance() {
		return InstanceHolder.instance;
	}

	private PacketSender() {
		super("PacketSenderThread");
		outgoingQueue = new LinkedBlockingQueue<Object>();
		deferredQueue = new LinkedBlockingQueue<Object>();
	}

	public void enqueue(final Packet packet) {
		try {
			outgoingQueue.put(packet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Object packet;
		// The guard lets only the first call to run enter the loop. Nothing here sets running back
		// to false.
		if (!running) {
			running = true;
			while (running) {
				try {
					packet = outgoingQueue.take();
					if (packet instanceof Packet) {
						if (ConnectionManager.slaveConnected) {
							final Packet realPacket = (Packet) packet;
							if (realPacket.getService() == PacketType.MESSAGE.getCode()
									|| realPacket.getService() == PacketType.MESSAGE_STICKER.getCode()
									|| realPacket.getService() == PacketType.SEND_LOCATION.getCode()) {
								// resend later, or mark the message as failed after repeated attempts
								TimerTask task = new TimerTask() {
									public void run() {
										// The packet's id counts attempts and is raised before
										// each send. Starting from 0, the first send makes it 1
										// and schedules a check. 15 s later, 1 is below 2, so the
										// packet is enqueued again and sent as 2. The next check
										// takes the failure path.
										if (realPacket.getId() >= 2) {
											if (ConnectionManager.masterConnection != null) ConnectionManager.masterConnection.close();
											System.out.println("+++++khong gui tin tin nhan qua 3 lan thu lai ++");
											IMMessage m = AppState.dbHelper.getMessage(realPacket.getVersion(),
													AppState.myUserId);
											if(m != null){
												// The same -3 value is written to the message, to
												// the conversation state and to the broadcast.
												m.setSeq(-3);
												AppState.dbHelper.updateMessage(m);

												ConversationConfig cc = AppState.dbHelper.getConversation(realPacket.getFlag());
												if(cc != null) {
													// The conversation is marked only when the message's
													// sender name sorts at or after the conversation
													// token.
													if(m.getSenderName().compareTo(cc.getToken()) >= 0){
														cc.setState(-3);
														AppState.dbHelper.updateConversationStatus(cc);
													}
												}

												BroadcastSender.sendMessageSent(-4, realPacket.getVersion(), realPacket.getFlag(), -3);
											}

										} else {
											enqueue(realPacket);
											System.out.println("=============== Gui lai tin nhan");
										}
									}
								};

								// The task is scheduled just before the send, so the 15-second
								// check counts from when the packet leaves the queue.
								pendingResends.put(realPacket.getVersion(), task);
								realPacket.setId(realPacket.getId() + 1);
								timer.schedule(task, 15000);
							}
							ConnectionManager.masterConnection.send((Packet) packet);
						} else {
							// Packets taken while disconnected wait here, in order, until
							// flushDeferred runs.
							deferredQueue.put(packet);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void flushDeferred() {
		// Does nothing while disconnected, so callers must call it after slaveConnected becomes
		// true. The moved packets go behind anything already in outgoingQueue.
		if (ConnectionManager.slaveConnected) {
			while(!deferredQueue.isEmpty()){
				try {
					Object packet = deferredQueue.take();
					outgoingQueue.put(packet);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isRunning() {
		return running;
	}
}
