// Stand-in for the Agora SDK's camera error, declared by its camera and video calls.
package io.agoravoice.media.video;

public class AgoraCameraAccessException extends Exception {
    public AgoraCameraAccessException(String message) {
        super(message);
    }
}
