/*
 * Carries screen sharing in both directions over one WebRTC DataChannel using a small binary
 * protocol. Every message starts with a short magic and a short type; the handshake uses
 * HEADER_MAGIC0 and all others use HEADER_MAGIC1, so the two zero-valued types never collide.
 * Outgoing, it sends a handshake and an announce of the local header made on the first pushTiles,
 * waits for the peer to subscribe, then sends a FRAME message with the block count and one BLOCK
 * per tile, holding the next frame until the peer acknowledges. Incoming, an announce stores
 * remoteHeader, openScreen subscribes, and FRAME and BLOCK messages rebuild the remote image.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;

public class ScreenSharingConnection implements ShareChannel, ShareSink
{
    private static final short HEADER_MAGIC1 = 0x1C01;
    private static final short HEADER_MAGIC0 = 0x1C00;
    private static final short HEADER_TYPE_HANDSHAKE = 0x0000;
    private static final short HEADER_TYPE_ANNOUNCE = 0x0000;
    private static final short HEADER_TYPE_DENOUNCE = 0x0001;
    private static final short HEADER_TYPE_FRAME = 0x0002;
    private static final short HEADER_TYPE_BLOCK = 0x0003;
    private static final short HEADER_TYPE_UPDATE_HEADER = 0x0004;
    private static final short HEADER_TYPE_SUBSCRIBE = 0x1000;
    private static final short HEADER_TYPE_UNSUBSCRIBE = 0x1001;
    private static final short HEADER_TYPE_ACKNOWLEDGE = 0x1002;

    /**
     * Shared by every connection. Each new local header takes the next value, so the first id is 1
     * and 0 can mean no header.
     */
    public static short sequence = 0;

    public CallSignaling callback = null;
    public FrameSource source = null;
    public boolean active = false;
    public boolean subscribed = false;
    public DataChannel channel = null;

    /**
     * Set once the peer's handshake has bit 0 set, and announces are not sent before then.
     */
    public volatile boolean handshakeDone = false;
    public volatile ImageTarget localHeader = new ImageTarget();
    public short width = 0;
    public short height = 0;
    /**
     * Flow control: true when the peer is subscribed and has acknowledged the last frame, and
     * cleared as soon as a frame goes out.
     */
    public boolean ready = false;

    /**
     * True while tiles received through pushTiles wait to be sent.
     */
    public boolean frameReady = false;
    public boolean sizeChanged = false;
    public int frameTime = 0;
    public short frameSeq = 0;
    public List<ImageBuffer> tiles = new ArrayList<>();

    public ImageTarget remoteHeader = new ImageTarget();

    /**
     * Frame id and block count of the remote frame being assembled, taken from its FRAME message.
     */
    public short frameId;
    public final BitmapCanvas blockAssembler = new BitmapCanvas();
    public short remainingBlocks;
    /**
     * Id of the remote header this side subscribed to. 0 means not subscribed, and FRAME and BLOCK
     * messages for other ids are ignored.
     */
    public short currentId;
    public final ImageHolder remoteImage = new ImageHolder();
    /**
     * Whether the next completed remote frame is passed to callback.onRemoteImage. It is set on
     * subscribe and on header update and cleared after one delivery, so later frames only update
     * remoteImage.
     */
    public boolean needsSend = true;

    public ScreenSharingConnection(CallSignaling cb, FrameSource src)
    {
        callback = cb;
        source = src;
    }

    public final void attachSource()
    {
        // Sink registration is queued on the secondary executor, where the source runs its own
        // work.
        ExecutorHolder.secondaryExecutor.execute(() -> source.addSink(ScreenSharingConnection.this));
    }

    public final void detachSource()
    {
        ExecutorHolder.secondaryExecutor.execute(() -> source.removeSink(ScreenSharingConnection.this));
    }

    public final void onChannelOpen()
    {
        sendHandshake();
    }

    public final void onChannelClosed()
    {
    }

    public final void onDataMessage(ByteBuffer message)
    {
        // Needs at least the four header bytes read by the task below.
        if (message.limit() < 4)
        {
            Utils.e("RTCScreenSharingConnection onDataMessage MESSAGE SIZE < REQUIRED HEADER SIZE");
            return;
        }

        // The bytes are copied so the task can read them after the channel observer's callback has
        // returned.
        byte[] raw = new byte[message.remaining()];
        message.get(raw);

        ByteBuffer payload = ByteBuffer.wrap(raw);

        ExecutorHolder.primaryExecutor.execute(() -> {
            short magic = payload.getShort();
            short type = payload.getShort();

            if (magic == HEADER_MAGIC1)
            {
                switch (type)
                {
                    case HEADER_TYPE_ANNOUNCE:
                        onAnnounce(payload);
                        break;
                    case HEADER_TYPE_DENOUNCE:
                        onDenounce(payload);
                        break;
                    case HEADER_TYPE_FRAME:
                        onFrame(payload);
                        break;
                    case HEADER_TYPE_BLOCK:
                        onBlock(payload);
                        break;
                    case HEADER_TYPE_UPDATE_HEADER:
                        onHeaderUpdate(payload);
                        break;
                    case HEADER_TYPE_SUBSCRIBE:
                        onSubscribe(payload);
                        break;
                    case HEADER_TYPE_UNSUBSCRIBE:
                        onUnsubscribe(payload);
                        break;
                    case HEADER_TYPE_ACKNOWLEDGE:
                        onAcknowledgement(payload);
                        break;
                    default:
                        Utils.e("RTCScreenSharingConnection onDataMessage API1 header type not found");
                }
                return;
            }

            // Handshakes use the other magic, and any other message is dropped without a log.
            if (magic == HEADER_MAGIC0 && type == HEADER_TYPE_HANDSHAKE)
            {
                onHandshake(payload);
            }
        });
    }

    public final boolean isConnected()
    {
        return handshakeDone;
    }

    public final void acceptHeader(ImageTarget header)
    {
        short headerId = header.id;

        ExecutorHolder.primaryExecutor.execute(() -> {
            // Subscribes only if a remote screen has been announced; openScreen passes
            // remoteHeader here.
            if (remoteHeader.id != 0)
            {
                currentId = header.id;
                remoteImage.update(header);
                blockAssembler.resize(header.width, header.height);
                needsSend = true;
                sendSubscribe(headerId);
            }
        });
    }

    public final void releaseHeader(short headerId)
    {
        ExecutorHolder.primaryExecutor.execute(() -> {
            // The remote image is cleared and the callback told even when not subscribed, but the
            // unsubscribe message goes out only if currentId is set.
            remoteImage.update(new ImageTarget());
            callback.onRemoteImageCleared();

            if (currentId != 0)
            {
                currentId = 0;
                sendUnsubscribe(headerId);
            }
        });
    }

    public final void sendPendingTiles()
    {
        // Sends only when the peer can take a frame and pushTiles has stored one. Otherwise the
        // tiles stay in their slots until onAcknowledgement retries.
        if (!ready || !frameReady)
        {
            return;
        }

        // The new size is sent before any blocks drawn at that size.
        if (sizeChanged)
        {
            localHeader.width = width;
            localHeader.height = height;
            sizeChanged = false;
            sendHeaderUpdate(localHeader);
        }

        short blocks = 0;
        for (ImageBuffer tile : tiles)
        {
            if (tile.data != null)
            {
                ++blocks;
            }
        }

        // Cleared before sending so no further frame goes out until the peer's acknowledgement
        // sets it again.
        ready = false;

        sendBlockHeader(localHeader.id, frameSeq, frameTime, blocks);

        for (ImageBuffer tile : tiles)
        {
            if (tile.data != null)
            {
                ByteBuffer data = ByteBuffer.wrap(tile.data);
                sendBlock(localHeader.id, frameSeq, tile.top, tile.left, data);
                // Clearing data marks the slot as sent, so the next frame carries only tiles
                // pushed since.
                tile.data = null;
            }
        }

        frameReady = false;
    }

    public final void send(ByteBuffer payload)
    {
        // The put calls left the position at the end, and rewinding makes the whole message
        // readable.
        payload.rewind();
        channel.send(new DataChannel.Buffer(payload, true));
    }

    public final void sendHandshake()
    {
        ByteBuffer payload = ByteBuffer.allocateDirect(8);

        payload.putShort(HEADER_MAGIC0);
        payload.putShort(HEADER_TYPE_HANDSHAKE);
        // A flag word with bit 0 set, the bit that onHandshake tests on the peer's message.
        payload.putInt(1);

        send(payload);
    }

    public final void sendAnnounce(ImageTarget header)
    {
        if (!isConnected())
        {
            return;
        }

        // 13 bytes: magic and type, four shorts for id, width, height and dpi, and one format
        // byte.
        ByteBuffer payload = ByteBuffer.allocateDirect(13);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_ANNOUNCE);
        payload.putShort(header.id);
        payload.putShort(header.width);
        payload.putShort(header.height);
        payload.putShort(header.dpi);
        payload.put(header.format);

        send(payload);
    }

    public final void sendDenounce(short headerId)
    {
        // 6 bytes, the same layout that subscribe and unsubscribe use.
        ByteBuffer payload = ByteBuffer.allocateDirect(6);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_DENOUNCE);
        payload.putShort(headerId);

        send(payload);
    }

    public final void sendBlockHeader(short headerId, short frameId, int timestamp, short blocks)
    {
        // 14 bytes: magic, type, header id, frame id, an int timestamp and the block count.
        ByteBuffer payload = ByteBuffer.allocateDirect(14);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_FRAME);
        payload.putShort(headerId);
        payload.putShort(frameId);
        payload.putInt(timestamp);
        payload.putShort(blocks);

        send(payload);
    }

    public final void sendBlock(short headerId, short frameId, short top, short left, ByteBuffer data)
    {
        // 16 header bytes plus the tile, e.g. a 5000-byte JPEG gives a 5016-byte message. Capacity
        // is the tile array length because the buffer wraps that array.
        ByteBuffer payload = ByteBuffer.allocateDirect(16 + data.capacity());

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_BLOCK);
        payload.putShort(headerId);
        payload.putShort(frameId);
        payload.putShort(top);
        payload.putShort(left);
        payload.putInt(data.capacity());

        data.rewind();
        payload.put(data);

        send(payload);
    }

    public final void sendHeaderUpdate(ImageTarget header)
    {
        // 12 bytes, like an announce without the format byte.
        ByteBuffer payload = ByteBuffer.allocateDirect(12);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_UPDATE_HEADER);
        payload.putShort(header.id);
        payload.putShort(header.width);
        payload.putShort(header.height);
        payload.putShort(header.dpi);

        send(payload);
    }

    public final void sendSubscribe(short headerId)
    {
        ByteBuffer payload = ByteBuffer.allocateDirect(6);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_SUBSCRIBE);
        payload.putShort(headerId);

        send(payload);
    }

    public final void sendUnsubscribe(short headerId)
    {
        ByteBuffer payload = ByteBuffer.allocateDirect(6);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_UNSUBSCRIBE);
        payload.putShort(headerId);

        send(payload);
    }

    public final void sendAcknowledgement(short headerId, short frameId)
    {
        // 8 bytes: magic, type, header id and frame id.
        ByteBuffer payload = ByteBuffer.allocateDirect(8);

        payload.putShort(HEADER_MAGIC1);
        payload.putShort(HEADER_TYPE_ACKNOWLEDGE);
        payload.putShort(headerId);
        payload.putShort(frameId);

        send(payload);
    }

    public final void onHandshake(ByteBuffer payload)
    {
        // Needs the four-byte flag word after the header.
        if (payload.limit() - payload.position() < 4)
        {
            Utils.e("RTCScreenSharingConnection onHandshake PAYLOAD SIZE < REQUIRED HANDSHAKE PAYLOAD SIZE");
            return;
        }

        int flags = payload.getInt();

        if ((flags & 1) != 0)
        {
            handshakeDone = true;

            // A local header created before the handshake finished was not announced then, so it
            // is announced now.
            if (localHeader.id != 0)
            {
                sendAnnounce(localHeader);
            }
        }
    }

    public final void onAnnounce(ByteBuffer payload)
    {
        // Nine bytes: four shorts and the format byte.
        if (payload.limit() - payload.position() < 9)
        {
            Utils.e("RTCScreenSharingConnection onAnnounce PAYLOAD SIZE < REQUIRED ANNOUNCE PAYLOAD SIZE");
            return;
        }

        short announcedId = payload.getShort();
        short headerWidth = payload.getShort();
        short headerHeight = payload.getShort();
        short headerDpi = payload.getShort();
        byte headerFormat = payload.get();

        // Zero or negative sizes are rejected, keeping the old header.
        if (headerWidth <= 0 || headerHeight <= 0)
        {
            Utils.e("RTCScreenSharingConnection onAnnounce INVALID HEADER SIZE");
            return;
        }

        // Replaces any earlier remote header. Subscribing waits for openScreen.
        remoteHeader = new ImageTarget(
            announcedId,
            headerWidth,
            headerHeight,
            headerDpi,
            headerFormat);

        callback.onRemoteScreenAvailable(true);
    }

    public final void onDenounce(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 2)
        {
            Utils.e("RTCScreenSharingConnection onDenounce PAYLOAD SIZE < REQUIRED DENOUNCE PAYLOAD SIZE");
            return;
        }

        short denounceId = payload.getShort();

        // Only a denounce for the current remote header clears the image, the subscription and the
        // header.
        if (remoteHeader.id == denounceId)
        {
            remoteImage.update(new ImageTarget());
            callback.onRemoteImageCleared();

            currentId = 0;
            // With currentId 0 and needsSend false, frames still arriving are neither drawn nor
            // delivered.
            needsSend = false;
            callback.onRemoteScreenAvailable(false);
            remoteHeader = new ImageTarget();
        }
    }

    public final void onFrame(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 10)
        {
            Utils.e("RTCScreenSharingConnection onFrame PAYLOAD SIZE < REQUIRED FRAME PAYLOAD SIZE");
            return;
        }

        short headerId = payload.getShort();
        short currentFrame = payload.getShort();
        int timestamp = payload.getInt();
        short blocks = payload.getShort();

        // Frames for a header other than currentId are ignored.
        if (headerId != currentId)
        {
            return;
        }

        frameId = currentFrame;
        remainingBlocks = blocks;

        // With no blocks, onBlock will never complete the frame, so it is acknowledged here.
        if (blocks == 0)
        {
            sendAcknowledgement(currentId, currentFrame);

            if (needsSend)
            {
                callback.onRemoteImage(remoteImage);
                needsSend = false;
            }
        }
    }

    public final void onBlock(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 12)
        {
            Utils.e("RTCScreenSharingConnection onBlock PAYLOAD SIZE < REQUIRED BLOCK PAYLOAD SIZE");
            return;
        }

        short headerId = payload.getShort();
        short currentFrame = payload.getShort();
        short blockTop = payload.getShort();
        short blockLeft = payload.getShort();
        int dataSize = payload.getInt();

        // Blocks from an older frame or another header are dropped without being counted.
        if (currentId != headerId || frameId != currentFrame)
        {
            return;
        }

        // The rest of the message must be exactly the declared tile size.
        if (payload.limit() - payload.position() != dataSize)
        {
            return;
        }

        if (blockTop < 0 || blockLeft < 0 ||
            blockTop >= remoteHeader.height || blockLeft >= remoteHeader.width)
        {
            Utils.e("RTCScreenSharingConnection onBlock BLOCK POSITION OUT OF RANGE");
            return;
        }

        // Blocks rejected above do not count, so a frame that loses one never completes.
        --remainingBlocks;
        blockAssembler.drawBlock(blockTop, blockLeft, payload);

        // When the last counted block arrives, remoteImage gets the assembled picture and the
        // frame is acknowledged so the peer sends the next one.
        if (remainingBlocks == 0)
        {
            remoteImage.update(blockAssembler.getImage());
            sendAcknowledgement(currentId, frameId);

            if (needsSend)
            {
                callback.onRemoteImage(remoteImage);
                needsSend = false;
            }
        }
    }

    public final void onHeaderUpdate(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 8)
        {
            Utils.e("RTCScreenSharingConnection onAnnounce PAYLOAD SIZE < REQUIRED ANNOUNCE PAYLOAD SIZE");
            return;
        }

        short updatedId = payload.getShort();
        short headerWidth = payload.getShort();
        short headerHeight = payload.getShort();
        short headerDpi = payload.getShort();

        if (headerWidth <= 0 || headerHeight <= 0)
        {
            Utils.e("RTCScreenSharingConnection onHeaderUpdate INVALID HEADER SIZE");
            return;
        }

        // Applies only to the current remote header. The assembler is resized and the next
        // complete frame is delivered again.
        if (remoteHeader.id == updatedId)
        {
            remoteHeader.width = headerWidth;
            remoteHeader.height = headerHeight;
            remoteHeader.dpi = headerDpi;

            remoteImage.update(remoteHeader);
            blockAssembler.resize(remoteHeader.width, remoteHeader.height);
            needsSend = true;
        }
    }

    public final void onSubscribe(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 2)
        {
            Utils.e("RTCScreenSharingConnection onSubscribe PAYLOAD SIZE < REQUIRED SUBSCRIBE PAYLOAD SIZE");
            return;
        }

        short headerId = payload.getShort();

        // Only the first subscribe for the local header counts. The source then replays the size
        // and the whole tile grid through setFrameSize and pushTiles.
        if (localHeader.id == headerId && !subscribed)
        {
            subscribed = true;
            ready = true;

            if (source != null)
            {
                ExecutorHolder.secondaryExecutor.execute(() -> source.sendStateTo(ScreenSharingConnection.this));
            }
        }
    }

    public final void onUnsubscribe(ByteBuffer payload)
    {
        if (payload.limit() - payload.position() < 2)
        {
            Utils.e("RTCScreenSharingConnection onUnsubscribe PAYLOAD SIZE < REQUIRED UNSUBSCRIBE PAYLOAD SIZE");
            return;
        }

        short headerId = payload.getShort();

        // Any unsubscribe for the local header stops sending until the peer subscribes again.
        if (localHeader.id != headerId)
        {
            return;
        }

        subscribed = false;
        ready = false;
    }

    public final void onAcknowledgement(ByteBuffer payload)
    {
        // Only the header id is read, and the frame id in the message is not checked.
        if (payload.limit() - payload.position() < 4)
        {
            Utils.e("RTCScreenSharingConnection onAcknowledgement PAYLOAD SIZE < REQUIRED ACKNOWLEDGEMENT PAYLOAD SIZE");
            return;
        }

        short headerId = payload.getShort();

        if (localHeader.id == headerId)
        {
            // An acknowledgement from an unsubscribed peer does not reopen sending. Pending tiles
            // are sent from the secondary executor.
            ready = subscribed;
            ExecutorHolder.secondaryExecutor.execute(this::sendPendingTiles);
        }
    }

    @Override
    public void close()
    {
        // Unregisters the observer but leaves channel set, so the check below is true whenever a
        // channel was ever set.
        setDataChannel(null);

        if (source != null && channel != null)
        {
            detachSource();
        }
    }

    @Override
    public void setDataChannel(final DataChannel nextChannel)
    {
        if (channel != null)
        {
            // The old channel's observer is removed first, even when the new channel is null.
            channel.unregisterObserver();
        }

        if (nextChannel == null)
        {
            return;
        }

        channel = nextChannel;

        // A channel that is already open gets its handshake here rather than from the observer.
        if (nextChannel.state() == DataChannel.State.OPEN)
        {
            onChannelOpen();
        }

        channel.registerObserver(new DataChannel.Observer()
        {
            @Override
            public void onBufferedAmountChange(long previousAmount)
            {
            }

            @Override
            public void onStateChange()
            {
                // Every transition to OPEN sends a handshake.
                if (nextChannel.state() == DataChannel.State.OPEN)
                {
                    handleOpen(ScreenSharingConnection.this);
                }
                else if (getChannel(ScreenSharingConnection.this).state() == DataChannel.State.CLOSED)
                {
                    handleClosed(ScreenSharingConnection.this);
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer)
            {
                handleMessage(ScreenSharingConnection.this, buffer.data);
            }
        });

        // Registering as a sink lets the source push tiles to this connection.
        if (source != null)
        {
            attachSource();
        }
    }

    @Override
    public void openScreen()
    {
        // Subscribes to whatever remote header was last announced.
        acceptHeader(remoteHeader);
    }

    @Override
    public void closeScreen()
    {
        // Unsubscribes from the header currently shown.
        releaseHeader(currentId);
    }

    @Override
    public void start()
    {
        // While inactive, pushTiles drops tiles.
        active = true;
    }

    @Override
    public void stop()
    {
        active = false;

        // Nothing was announced, so there is nothing to denounce.
        if (localHeader.id == 0)
        {
            return;
        }

        sendDenounce(localHeader.id);

        subscribed = false;
        ready = false;
        // A fresh header with id 0 makes the next pushTiles announce a new id.
        localHeader = new ImageTarget();
    }

    @Override
    public void setFrameSize(short screenWidth, short screenHeight)
    {
        width = screenWidth;
        height = screenHeight;
        // The header update goes out with the next batch in sendPendingTiles.
        sizeChanged = true;

        tiles.clear();

        // The screen is split into 128x128 tiles
        int totalTiles = (int)Math.ceil(screenWidth / 128.0) *
            (int)Math.ceil(screenHeight / 128.0);

        // The slot count matches the broadcaster's grid, e.g. 1080x2340 gives 9 x 19 = 171 slots
        // with null data.
        tiles = new ArrayList<>();

        for (int i = 0; i < totalTiles; ++i)
        {
            tiles.add(new ImageBuffer());
        }
    }

    @Override
    public void pushTiles(List<ImageBuffer> imageTiles, short frameSeq, int timestamp)
    {
        if (!active)
        {
            return;
        }

        this.frameSeq = frameSeq;
        frameTime = timestamp;

        if (localHeader.id == 0)
        {
            // The first push after start or stop takes the next shared id.
            ++sequence;
            localHeader = new ImageTarget(sequence, width, height, (short)Utils.getScreenDpi(), (byte)0);
            // The announce already carries the current size, so no separate header update is
            // needed.
            sizeChanged = false;
            sendAnnounce(localHeader);
        }

        for (ImageBuffer tile : imageTiles)
        {
            // Slot index from tile position, e.g. left 256 and top 384 at width 1080 give column
            // 2, row 3 and index 3 * 9 + 2 = 29.
            int column = tile.left / 128;
            int row = tile.top / 128;

            int tileIndex = row *
                (int)Math.ceil(width / 128.0) +
                column;

            ImageBuffer slot = tiles.get(tileIndex);
            slot.top = tile.top;
            slot.left = tile.left;
            // A later push overwrites a slot not yet sent, so only the newest data for each tile
            // goes out.
            slot.data = tile.data;
        }

        frameReady = true;
        sendPendingTiles();
    }

    @Override
    public boolean isReady()
    {
        // Also true before any local header exists, so the broadcaster keeps converting frames
        // until a local header is announced.
        return (subscribed && ready) || localHeader.id == 0;
    }

    public static void handleOpen(ScreenSharingConnection connection)
    {
        connection.onChannelOpen();
    }

    public static DataChannel getChannel(ScreenSharingConnection connection)
    {
        return connection.channel;
    }

    public static void handleClosed(ScreenSharingConnection connection)
    {
        connection.onChannelClosed();
    }

    public static void handleMessage(ScreenSharingConnection connection, ByteBuffer message)
    {
        connection.onDataMessage(message);
    }
}
