/*
 * Stand-in for com.portsip.OnPortSIPEvent of the PortSIP VoIP SDK (vendor SDK with native
 * libraries, not served): the callbacks the engine delivers to the app. PortSipSdk (stand-in)
 * delivers them on the main thread, after the call that caused them has returned.
 */
package com.portsip;

import java.util.Set;

public interface OnPortSIPEvent {

    // registration
    void onRegisterSuccess(String statusText, int statusCode, String sipMessage);

    void onRegisterFailure(String statusText, int statusCode, String sipMessage);

    // calls
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                          String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                          boolean existsVideo, String sipMessage);

    void onInviteTrying(long sessionId);

    void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia,
                                 boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                          String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                          boolean existsVideo, String sipMessage);

    void onInviteFailure(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                         String callee, String reason, int code, String sipMessage);

    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, String screenCodecs,
                         boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage);

    void onInviteConnected(long sessionId);

    void onInviteBeginingForward(String forwardTo);

    void onInviteClosed(long sessionId, String sipMessage);

    void onDialogStateUpdated(String BLFMonitoredUri, String BLFDialogState, String BLFDialogId,
                              String BLFDialogDirection);

    void onRemoteHold(long sessionId);

    void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio,
                        boolean existsVideo);

    // transfer
    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);

    void onReferAccepted(long sessionId);

    void onReferRejected(long sessionId, String reason, int code);

    void onTransferTrying(long sessionId);

    void onTransferRinging(long sessionId);

    void onACTVTransferSuccess(long sessionId);

    void onACTVTransferFailure(long sessionId, String reason, int code);

    // signaling, mailbox, DTMF, OPTIONS and INFO
    void onReceivedSignaling(long sessionId, String message);

    void onSendingSignaling(long sessionId, String message);

    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                               int newMessageCount, int oldMessageCount);

    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                             int newMessageCount, int oldMessageCount);

    void onRecvDtmfTone(long sessionId, int tone);

    void onRecvOptions(String optionsMessage);

    void onRecvInfo(String infoMessage);

    // presence and subscriptions
    void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData,
                                    int messageDataLength);

    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);

    void onSubscriptionFailure(long subscribeId, int statusCode);

    void onSubscriptionTerminated(long subscribeId);

    // messages
    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData,
                       int messageDataLength);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
                                  String mimeType, String subMimeType, byte[] messageData,
                                  int messageDataLength, String sipMessage);

    void onSendMessageSuccess(long sessionId, long messageId, String sipMessage);

    void onSendMessageFailure(long sessionId, long messageId, String reason, int code, String sipMessage);

    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from,
                                         String toDisplayName, String to, String sipMessage);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from,
                                         String toDisplayName, String to, String reason, int code,
                                         String sipMessage);

    // media
    void onPlayFileFinished(long sessionId, String fileName);

    void onStatistics(long sessionId, String statistics);

    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);

    void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data,
                            int dataLength);

    void onRTPPacketCallback(long sessionId, int mediaType, int direction, byte[] RTPPacket, int packetSize);

    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice,
                              Set<PortSipEnumDefine.AudioDevice> audioDeviceSet);
}
