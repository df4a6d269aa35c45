package com.midador.languagematcher;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.PeerConnectionFactory;

import com.midador.core.Countdown;

/**
 * Per-call data. Hangup replaces the whole object, so each call starts from these defaults. -1
 * marks times not yet set.
 */
class CallSession
{
	public CallSession() {
	    callTimer = new Countdown();
	}

	PeerConnectionFactory peerFactory;
	/** Connection 1 (FactoryInitTask), with the data channel the states send through. */
	PeerConnectionClient pc1;
	/** Connection 2 (SecondaryConnectionTask), audio only, made when a hold ends. */
	PeerConnectionClient pc2;

	/** ICE servers and optional ConstraintPairs that BTRtcActivity.parseIceConfig reads from pc_params. */
	LinkedList iceServers;
	ArrayList optionalConstraints;
	Countdown callTimer;
	String sessionHandle;
	String remoteGcmId;

	int bearer;
	int timeoutSec = 1800;
	int elapsedSec;
	int holdCount;
	boolean accepted;
	boolean active;
	boolean ready;

	boolean remoteReady;
	boolean connected;
	boolean remoteSdpSet;
	/** True for the caller (the connection's initiator); an incoming call sets false. */
	boolean initiator = true;
	boolean heldByMe;
	boolean timerPaused;
	long connectTime = -1;
	long talkTime = -1;
}
