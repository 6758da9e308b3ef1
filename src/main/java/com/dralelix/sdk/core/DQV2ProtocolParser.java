package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteArrays;
import com.dralelix.sdk.util.SdkLog;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for creating/parsing DQ Packets.
 */
class DQV2ProtocolParser {

    private ProtocolListener listener;
    private ExecutorService executor;
    private HandlerThread listenerThread, parserThread;

    private Handler listenerHandler;

    private RingBuffer frameBuffer;
    private final Object lock = new Object();

    /**
     * Creates a new packet parser
     * @param listener
     */
    DQV2ProtocolParser(ProtocolListener listener){
        // Listener callbacks run one at a time on listenerThread, in post order. shutdown must be
        // called to stop both threads and the pool.
        this.listener = listener;
        this.listenerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mListenerHandlerThread");
        this.listenerThread.start();

        this.listenerHandler = new Handler(this.listenerThread.getLooper());

        this.parserThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mParserHandlerThread");
        this.parserThread.start();
        new Handler(this.parserThread.getLooper());

        this.executor = Executors.newSingleThreadExecutor();
        this.frameBuffer  = new RingBuffer();
    }

    /**
     * Signed bytes are summed and only the low 8 bits kept, which equals the unsigned sum mod 256,
     * e.g. 44 51 00 02 01 01 sums to 0x99.
     */
    static int computeChecksum(byte[] data) {
        int s = 0;

        for (int i = 0; i < data.length; i++) {
            s += data[i];
        }

        return (s & 0xFF);
    }

    /**
     * Returns the packet's payload length
     * This computes the size taking into consideration the possibility of extended length mode
     * @param packet
     * @return Length of the message payload.
     */
    static int getLength(byte [] packet){
        //if statement to check extended mode in case message is extended
        int length = packet[2];
        // The length byte is read unsigned. With an extended length it becomes the high byte and
        // the following byte the low one.
        int lengthValue =  (0xFF &  packet[PacketHeader.headerSize(length)]);

        int _16BitsShift = (PacketHeader.hasExtendedFlag(lengthValue))?  ((lengthValue<<8)+ (0xFF &  (packet[PacketHeader.optionalFieldSize(length, lengthValue)]))) : lengthValue;
        return (0xFFFF)  & _16BitsShift;
    }

    /**
     * Extracts the payload portion of the packet
     * @param packet
     * @return payload
     */
    static byte []  extractPayload(byte [] packet){
        byte [] toRet = null;
        // Null or packets of 6 bytes or fewer return null, as does a header shorter than 5. The
        // trailing checksum byte is excluded.
        if (packet==null || packet.length <=6) return toRet;
        int headerLength = PacketHeader.flaggedHeaderSize(packet[2], packet[PacketHeader.headerSize(packet[2])]);
        if (headerLength>= 5 )
        try {
            toRet = Arrays.copyOfRange(packet, headerLength, packet.length-1);
        }catch (Exception e){
            SdkLog.error(2,"DQV2ProtocolParser",e.getMessage(),new Object[0]);
        }
        return toRet;
    }

    /**
     * Gets the message type of an extended or response packet. Returns -1 if packet is neither extended nor response.
     * @param packet
     * @return
     */
    static int getMessageType(byte [] packet){
        if ( isExtended(packet)||isResponse(packet))return 0xff & packet[3];
        return -1;
    }

    /**
     * Returns the packets sequence number, useful for packets with extended headers
     * @param packet
     * @return the packets sequence number
     */
    static int getSequenceNumber(byte [] packet){
        // Low nibble of byte 2, so 0..15.
        return (packet[2] &0xF)  & (0xFF);
    }

    /**
     * Checks the trailing checksum byte of the packet
     * @param packet
     * @return
     */
    static boolean verifyChecksum(byte [] packet) {
        // An empty array throws here, since the last byte is read first.
        int checksum = packet[packet.length-1] & 0xFF;
        return checksum == computeChecksum(ByteArrays.head(packet, packet.length-1));
    }
    /**
     * Verifies if the given packet is an ack packet
     * @param packet
     * @return
     */
    static boolean isAckFrame(byte[] packet) {
        // Only the first byte identifies an ack.
        return (packet[0] & 0xFF) == 0x80;
    }
    /**
     * returns true if the given packet is a response
     * @param packet
     * @return
     */
    static boolean isResponse(byte[] packet) {
        return ((packet[2] & 0x40) == 0x40);
    }
    /**
     * returns true if the given packet is an extended packet
     * @param packet
     * @return
     */
    static boolean isExtended(byte[] packet) {
        return ((packet[2] & 0x80) == 0x80);
    }
    /**
     * Handles the given received packet
     * @param frame Frame to process.
     */
    void handleFrame(final byte [] frame){
        // Runs on the single executor thread, so frames are handled one at a time in arrival
        // order.
        if (frame == null) {
            return;
        }

        // Processing stops after this post: ack frames skip the checksum branch below.
        if (isAckFrame(frame)) {
            final int messageType = -1;
            final byte sequence = 0;

            post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(frame, messageType, sequence);
                }
            });
            return;
        }

        boolean extended = isExtended(frame);
        if (! verifyChecksum(frame)) {
            final byte sequence = 0;
            final int messageType = -1;

            post(new Runnable() {
                @Override
                public void run() {
                    listener.onChecksumError(messageType, sequence);
                }
            });
        } else {
            int messageType = -1;
            byte sequence = 0;

            // The sequence ack is posted before onMessage, and the single listener thread keeps
            // that order.
            if (extended) {
                messageType = getMessageType(frame);
                sequence = (byte)getSequenceNumber(frame);
                final byte ackSeq = sequence;
                final int ackType = messageType;

                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSequenceAck(ackType, ackSeq);
                    }
                });
            }

            final byte seq2 = sequence;
            final int msgType2 = messageType;

            post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(frame, msgType2, seq2);
                }
            });
        }
    }

    void shutdown() {
        this.listenerThread.quit();
        this.listenerHandler = null;
        // Looper quit drops messages still queued. With listenerHandler null, later post calls do
        // nothing.
        this.parserThread.quit();
        this.executor.shutdown();
    }
    /**
     * build a frame for the given parameters
     * @param data
     * @param messageType
     * @return
     */
    static byte[] buildFrame(byte[] data, int messageType) {
        // The length is one byte, so payloads over 255 bytes, or null, return null. Sequence byte
        // 0 leaves the extended and response bits clear. Example: data {0x01}, type 2 gives 44 51
        // 00 02 01 01 99.
        if ((data == null) || (data.length > ((1 << 8) - 1))) {
            return null;
        }

        // Preamble 0x44 0x51, sequence 0x00, message type, length
        byte [] header = new byte[] {
                0x44,
                0x51,
                0x00,
                (byte)(messageType & 0xFF),
                (byte)(data.length & 0xFF) };


        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            buffer.write(header);
            buffer.write(data);

            byte[] payload = buffer.toByteArray();
            int checksum = computeChecksum(payload);
            // write(int) keeps only the low byte of the checksum.
            buffer.write(checksum);

            payload = buffer.toByteArray();
            return payload;
        } catch (IOException e) {
            SdkLog.error(2, "DQV2ProtocolParser", e.getMessage(), new Object[]{});
            return null;
        }
    }

    /**
     * To be called when a new set of bytes is received from the device
     * @param bytes Bytes received.
     */
    void onBytesReceived(final byte[] bytes) {
        // The lock serializes buffer writes and extraction. Every complete frame is taken out
        // before returning, and any partial frame stays buffered.
        synchronized (this.lock) {
            this.frameBuffer.write(bytes);
            do {
                final byte[] frame = extractFrame(this.frameBuffer);
                if (frame == null) {
                    break;
                }
                this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleFrame(frame);
                    }
                });
            } while (true);
        }
    }
    /**
     * Extract frame from the given ring buffer
     * @param frameBuffer ring buffer to read from
     * @return extracted frame
     */
    private byte[] extractFrame(RingBuffer frameBuffer) {
        // Skipping stops at 0x80, at 0x44 0x51, or at a 0x44 that is the last byte, since its 0x51
        // may arrive in the next chunk. Skipped bytes are discarded.
        int index = 0;

        // Skip bytes until a frame start (0x44 0x51 preamble or 0x80 ack)
        while (index < frameBuffer.size())
        {
            if (((frameBuffer.peekAt(index) & 0xFF) == 0x44) && index + 1 == frameBuffer.size()) {
                break;
            }
            if ((frameBuffer.peekAt(index) & 0xFF) == 0x80) {
                break;
            }
            if (((frameBuffer.peekAt(index) & 0xFF) == 0x44) && index + 1 < frameBuffer.size() &&  ((frameBuffer.peekAt(index + 1) & 0xFF) == 0x51)) {
                break;
            }
            index += 1;
        }

        if (index > 0) {
            frameBuffer.readUpTo(index);
        }

        byte [] buf = null;
        // Null means nothing complete yet; the bytes stay for the next call.
        if (frameBuffer.size() <= 0){
            return buf;
        }
        if ((frameBuffer.peekAt(0) & 0xFF) == 0x44 && frameBuffer.size() > 1 && (frameBuffer.peekAt(1) & 0xFF) == 0x51) {
            //A request header is 5 bytes (0x44, 0x51, 0x00, Msg Type, Length); some headers carry an extra byte
            if (frameBuffer.size() > 5) {
                int headerByte = (frameBuffer.peekAt(2) & 0xFF);
                int payloadIndex = (PacketHeader.hasLengthFlag(headerByte))? 6 : 5;
                if (payloadIndex < frameBuffer.size()) {
                    int payloadByte = (frameBuffer.peekAt(PacketHeader.headerSize(headerByte)) & 0xFF);

                    payloadIndex = (PacketHeader.hasExtendedFlag(payloadByte)) ? (payloadIndex + 1) : payloadIndex;
                    payloadIndex = (PacketHeader.hasPayloadFlag(headerByte)) ? (payloadIndex + 1) : payloadIndex;

                    if (payloadIndex < frameBuffer.size()) {

                        int length =  (frameBuffer.peekAt(PacketHeader.extendedHeaderSize(headerByte, payloadByte)) & 0xFF);
                        length = (PacketHeader.hasPayloadFlag(headerByte)) ? (frameBuffer.peekAt(PacketHeader.totalSize(headerByte,payloadByte)) & 0xFF) + (length<<8) : length ;

                        // Example: a 5-byte header with length 3 gives 5 + 3 + 1 = 9 bytes.
                        int frameSize = payloadIndex + length + 1;// header + length + checksum

                        if (frameSize <= frameBuffer.size()) {
                            buf = frameBuffer.readUpTo(frameSize);
                        }
                    }
                }
            }
        } else if ((frameBuffer.peekAt(0) & 0xff) == 0x80) {
            // Ack frames carry no length, so the listener supplies it. Until it is positive and
            // fully buffered, the 0x80 stays at the head and nothing behind it is extracted.
            int expectedLength = this.listener.getExpectedLength();
            if ((expectedLength > 0) && (expectedLength <= frameBuffer.size())) {
                buf = frameBuffer.readUpTo(expectedLength);
            }
        }
        return buf;
    }
    /**
     * Post runnable task using the handler
     * @param runnable target runnable
     */
    private void post(Runnable runnable) {
        // A local copy, so the check and the post use the same reference.
        Handler handler = listenerHandler;
        if ((handler == null) || (listener == null)) {
            return;
        }
        handler.post(runnable);
    }
}
