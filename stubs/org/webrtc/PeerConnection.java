// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. It runs the signalling without media: createOffer and
// createAnswer write a session description as SDP text from the streams added (one m-line per
// kind, with its direction and the "a=msid:<stream> <track>" of each track sent), the
// offer/answer states are kept as in JSEP (a call out of turn fails), set descriptions are kept,
// the remote description's streams are reported through onAddStream, local ICE candidates
// (loopback host candidates, one per m-line) are reported through onIceCandidate once a local
// description is set, and the ICE state goes CHECKING then CONNECTED once both descriptions are
// set. All callbacks come on the factory's signaling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

	public enum IceGatheringState { NEW, GATHERING, COMPLETE }

	public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		@Override
		public String toString() {
			return uri + "[" + username + ":" + password + "]";
		}
	}

	public static class RTCConfiguration {
		/**
		 * The stub keeps this list but never reads it, so no STUN or TURN server is contacted. The
		 * library gathers candidates through these servers.
		 */
		public List<IceServer> iceServers;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	private static final AtomicInteger nextPort = new AtomicInteger(50000);
	private static final AtomicInteger nextSessionId = new AtomicInteger(1);

	private final ExecutorService signalingThread;
	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private final String sessionId = Long.toString(System.currentTimeMillis()) + nextSessionId.getAndIncrement();
	private int sessionVersion = 1;
	private SignalingState signalingState = SignalingState.STABLE;
	private IceConnectionState iceConnectionState = IceConnectionState.NEW;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private MediaStream remoteStream;
	private volatile boolean closed;

	PeerConnection(ExecutorService signalingThread, Observer observer) {
		this.signalingThread = signalingThread;
		this.observer = observer;
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	public boolean addStream(MediaStream stream) {
		synchronized (this) {
			if (closed || localStreams.contains(stream)) {
				return false;
			}
			localStreams.add(stream);
		}
		post(new Runnable() {
			@Override
			public void run() {
				observer.onRenegotiationNeeded();
			}
		});
		return true;
	}

	public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
		post(new Runnable() {
			@Override
			public void run() {
				String sdp;
				synchronized (PeerConnection.this) {
					if (closed || signalingState == SignalingState.HAVE_REMOTE_OFFER) {
						sdp = null;
					} else {
						sdp = writeOffer(constraints);
					}
				}
				if (sdp == null) {
					sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is in a wrong state.");
				} else {
					sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
				}
			}
		});
	}

	public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
		post(new Runnable() {
			@Override
			public void run() {
				String sdp;
				synchronized (PeerConnection.this) {
					if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
						sdp = null;
					} else {
						sdp = writeAnswer(parse(remoteDescription.description));
					}
				}
				if (sdp == null) {
					sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
				} else {
					sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
				}
			}
		});
	}

	public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		post(new Runnable() {
			@Override
			public void run() {
				SignalingState next;
				boolean changed;
				List<Media> media;
				synchronized (PeerConnection.this) {
					next = closed || sdp == null ? null : nextState(true, sdp.type);
					media = next == null ? null : parse(sdp.description);
					if (media != null) {
						changed = next != signalingState;
						signalingState = next;
						localDescription = sdp;
					} else {
						changed = false;
					}
				}
				if (media == null) {
					sdpObserver.onSetFailure("Failed to set local " + (sdp == null ? "null" : sdp.type.canonicalForm())
							+ " sdp: Called in wrong state or with a wrong description.");
					return;
				}
				if (changed) {
					observer.onSignalingChange(next);
				}
				sdpObserver.onSetSuccess();
				gatherCandidates(media);
				checkConnected();
			}
		});
	}

	public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		post(new Runnable() {
			@Override
			public void run() {
				SignalingState next;
				boolean changed;
				List<Media> media;
				MediaStream added = null;
				MediaStream removed = null;
				synchronized (PeerConnection.this) {
					next = closed || sdp == null ? null : nextState(false, sdp.type);
					media = next == null ? null : parse(sdp.description);
					if (media != null) {
						changed = next != signalingState;
						signalingState = next;
						remoteDescription = sdp;
						MediaStream stream = remoteStreamOf(media);
						if (stream != null && (remoteStream == null || !remoteStream.label().equals(stream.label()))) {
							removed = remoteStream;
							added = stream;
							remoteStream = stream;
						}
					} else {
						changed = false;
					}
				}
				if (media == null) {
					sdpObserver.onSetFailure("Failed to set remote " + (sdp == null ? "null" : sdp.type.canonicalForm())
							+ " sdp: Called in wrong state or with a wrong description.");
					return;
				}
				if (changed) {
					observer.onSignalingChange(next);
				}
				if (removed != null) {
					observer.onRemoveStream(removed);
				}
				if (added != null) {
					observer.onAddStream(added);
				}
				sdpObserver.onSetSuccess();
				checkConnected();
			}
		});
	}

	/** Takes a remote candidate; false when there is no remote description or no such m-line. */
	public synchronized boolean addIceCandidate(IceCandidate candidate) {
		if (closed || remoteDescription == null || candidate == null) {
			return false;
		}
		List<Media> media = parse(remoteDescription.description);
		if (media == null || candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= media.size()) {
			return false;
		}
		// Candidates are only stored here and never checked. The library runs connectivity checks
		// on them, while this stub connects without any.
		remoteCandidates.add(candidate);
		return true;
	}

	public void dispose() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			signalingState = SignalingState.CLOSED;
			iceConnectionState = IceConnectionState.CLOSED;
			localStreams.clear();
			remoteCandidates.clear();
		}
	}

	// ---- signalling ----

	/** The state after setting a description of this type, or null when that is out of turn. */
	private SignalingState nextState(boolean local, SessionDescription.Type type) {
		// PRANSWER always falls through to null here, so setting a provisional answer fails. The
		// library accepts provisional answers.
		if (type == SessionDescription.Type.OFFER) {
			if (local && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
				return SignalingState.HAVE_LOCAL_OFFER;
			}
			if (!local && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
				return SignalingState.HAVE_REMOTE_OFFER;
			}
		} else if (type == SessionDescription.Type.ANSWER) {
			if (local && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
				return SignalingState.STABLE;
			}
			if (!local && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
				return SignalingState.STABLE;
			}
		}
		return null;
	}

	private void gatherCandidates(final List<Media> media) {
		post(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				observer.onIceGatheringChange(IceGatheringState.GATHERING);
				for (int i = 0; i < media.size(); i++) {
					int port = nextPort.getAndIncrement();
					// Every candidate is a loopback host candidate with a port taken from one
					// counter shared by all connections. The library gathers candidates from the
					// device's network interfaces and the ICE servers.
					String sdp = "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0";
					observer.onIceCandidate(new IceCandidate(media.get(i).mid, i, sdp));
				}
				observer.onIceGatheringChange(IceGatheringState.COMPLETE);
			}
		});
	}

	private void checkConnected() {
		boolean connect;
		synchronized (this) {
			connect = !closed && localDescription != null && remoteDescription != null
					&& signalingState == SignalingState.STABLE && iceConnectionState == IceConnectionState.NEW;
			if (connect) {
				iceConnectionState = IceConnectionState.CONNECTED;
			}
		}
		if (connect) {
			observer.onIceConnectionChange(IceConnectionState.CHECKING);
			observer.onIceConnectionReceivingChange(true);
			observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		}
	}

	private void post(Runnable task) {
		try {
			signalingThread.execute(task);
		} catch (RejectedExecutionException e) {
			// the factory was disposed: the connection is gone with it
		}
	}

	// ---- SDP ----

	/** One m-line: kind (audio/video), mid, direction and the msid lines of the tracks sent. */
	private static final class Media {
		final String kind;
		final String mid;
		String direction = "sendrecv";
		final List<String[]> msids = new ArrayList<String[]>();

		Media(String kind, String mid) {
			this.kind = kind;
			this.mid = mid;
		}

		boolean sends() {
			return direction.equals("sendrecv") || direction.equals("sendonly");
		}

		boolean receives() {
			return direction.equals("sendrecv") || direction.equals("recvonly");
		}
	}

	private String writeOffer(MediaConstraints constraints) {
		List<Media> media = new ArrayList<Media>();
		for (String kind : new String[] { "audio", "video" }) {
			List<String[]> tracks = localTracks(kind);
			// Only OfferToReceiveAudio and OfferToReceiveVideo are read. Other constraints, and
			// all of createAnswer's, have no effect here, unlike in the library.
			String wanted = constraints == null ? null
					: constraints.find(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
			boolean receive = wanted != null ? Boolean.parseBoolean(wanted) : !tracks.isEmpty();
			if (tracks.isEmpty() && !receive) {
				continue;
			}
			Media m = new Media(kind, kind);
			m.direction = direction(!tracks.isEmpty(), receive);
			m.msids.addAll(tracks);
			media.add(m);
		}
		return write(media);
	}

	private String writeAnswer(List<Media> offer) {
		List<Media> media = new ArrayList<Media>();
		for (Media offered : offer) {
			List<String[]> tracks = offered.receives() ? localTracks(offered.kind) : new ArrayList<String[]>();
			Media m = new Media(offered.kind, offered.mid);
			m.direction = direction(!tracks.isEmpty(), offered.sends());
			m.msids.addAll(tracks);
			media.add(m);
		}
		return write(media);
	}

	private static String direction(boolean send, boolean receive) {
		return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
	}

	private List<String[]> localTracks(String kind) {
		List<String[]> tracks = new ArrayList<String[]>();
		for (MediaStream stream : localStreams) {
			List<? extends MediaStreamTrack> list = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
			for (MediaStreamTrack track : list) {
				tracks.add(new String[] { stream.label(), track.id() });
			}
		}
		return tracks;
	}

	private String write(List<Media> media) {
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
		sdp.append("s=-\r\n");
		sdp.append("t=0 0\r\n");
		StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
		for (Media m : media) {
			bundle.append(' ').append(m.mid);
		}
		sdp.append(bundle).append("\r\n");
		for (Media m : media) {
			boolean audio = m.kind.equals("audio");
			// Each m-line carries one codec and no ICE credentials, fingerprint or candidates. The
			// library's SDP lists many codecs and all of these.
			sdp.append("m=").append(m.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "100").append("\r\n");
			sdp.append("c=IN IP4 0.0.0.0\r\n");
			sdp.append("a=mid:").append(m.mid).append("\r\n");
			sdp.append("a=").append(m.direction).append("\r\n");
			sdp.append("a=rtcp-mux\r\n");
			sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:100 VP8/90000\r\n");
			for (String[] msid : m.msids) {
				sdp.append("a=msid:").append(msid[0]).append(' ').append(msid[1]).append("\r\n");
			}
		}
		return sdp.toString();
	}

	/** The m-lines of an SDP text, or null when it is not a session description. */
	private static List<Media> parse(String sdp) {
		// Only the leading v=0 is checked: any other text is taken and its unknown lines skipped.
		// The library rejects a description it cannot parse.
		if (sdp == null || !sdp.startsWith("v=0")) {
			return null;
		}
		List<Media> media = new ArrayList<Media>();
		Media current = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				String kind = line.substring(2).split(" ")[0];
				current = new Media(kind, kind);
				media.add(current);
			} else if (current != null && line.startsWith("a=mid:")) {
				Media renamed = new Media(current.kind, line.substring(6).trim());
				renamed.direction = current.direction;
				renamed.msids.addAll(current.msids);
				media.set(media.size() - 1, renamed);
				current = renamed;
			} else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
					|| line.equals("a=recvonly") || line.equals("a=inactive"))) {
				current.direction = line.substring(2);
			} else if (current != null && line.startsWith("a=msid:")) {
				String[] parts = line.substring(7).trim().split(" ");
				if (parts.length == 2) {
					current.msids.add(parts);
				}
			}
		}
		return media;
	}

	/** The stream the remote side sends, built from its msid lines, or null when it sends none. */
	private static MediaStream remoteStreamOf(List<Media> media) {
		Map<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
		for (Media m : media) {
			if (!m.sends()) {
				continue;
			}
			for (String[] msid : m.msids) {
				MediaStream stream = streams.get(msid[0]);
				if (stream == null) {
					stream = new MediaStream(msid[0]);
					streams.put(msid[0], stream);
				}
				if (m.kind.equals("audio")) {
					stream.addTrack(new AudioTrack(msid[1]));
				} else if (m.kind.equals("video")) {
					stream.addTrack(new VideoTrack(msid[1]));
				}
			}
		}
		// Only the first stream named is reported. The library calls onAddStream for each remote
		// stream.
		return streams.isEmpty() ? null : streams.values().iterator().next();
	}
}
