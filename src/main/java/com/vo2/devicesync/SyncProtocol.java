/*
 * Encodes and decodes a framed, protobuf-style protocol in which each frame is a 20-byte header
 * with type, field, payload length and two CRC-8 checksums, followed by a payload of tag and
 * varint fields. encodeFrame builds outgoing request frames, and FrameAssembler gathers incoming
 * headers and payload chunks per lane into complete Frame objects, whose headers can be turned
 * into acknowledgements. parseRecords decodes a file listing into unique stamp and size entries
 * through parseFields and findField. checkFitHeader validates a downloaded FIT file by its header,
 * declared length and CRC-16.
 */
package com.vo2.devicesync;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SyncProtocol {
    // Builds a 20-byte header (type, field, payload length, payload CRC, header CRC) followed by the payload.
    public static byte[] encodeFrame(int field, long value) {
        ByteArrayOutputStream protocolPayload = new ByteArrayOutputStream();
        // The payload starts with field 1 = 6 (tag 0x08) and field 2 = field (tag 0x10), both
        // varints; field is written as one byte, so it must be 0 to 127 to form a valid varint.
        protocolPayload.write(0x08);
        protocolPayload.write(6);
        protocolPayload.write(0x10);
        protocolPayload.write(field);
        // Only field 3 carries an argument: tag 0x1A wraps a nested message whose field 1 is
        // value. Example value 300: nested bytes 08 AC 02, so the payload gains 1A 03 08 AC 02.
        if (field == 3) {
            ByteArrayOutputStream startMarker = new ByteArrayOutputStream();
            startMarker.write(0x08);
            writeVarint(startMarker, value);
            protocolPayload.write(0x1A);
            writeVarint(protocolPayload, startMarker.size());
            protocolPayload.write(
                startMarker.toByteArray(),
                0,
                startMarker.size()
            );
        }
        var payload = protocolPayload.toByteArray();
        var frame = new byte[payload.length + 20];
        // Unused header bytes stay 0xFF; byte 0 = 1 marks a data header, byte 1 holds type 6, byte
        // 4 the field, bytes 7 and 8 the payload length big-endian, byte 9 the payload CRC, and
        // byte 10 is set to 1.
        Arrays.fill(frame, 0, 20, (byte) 0xFF);
        frame[0] = 1;
        frame[1] = 6;
        frame[4] = (byte) field;
        frame[7] = (byte) (payload.length >>> 8);
        frame[8] = (byte) payload.length;
        frame[9] = (byte) crc8(payload, payload.length);
        frame[10] = 1;
        // The header CRC covers bytes 0 to 18 and is computed after every other header byte is
        // set; FrameAssembler.feed checks it the same way.
        frame[19] = (byte) crc8(frame, 19);
        System.arraycopy(payload, 0, frame, 20, payload.length);
        return frame;
    }

    // Reflected CRC-8 with polynomial 0x8C over the first length bytes.
    public static int crc8(byte[] data, int length) {
        // Starts from 0 with no final XOR, so the result is always 0 to 255 and an empty range
        // gives 0.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 255;
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 1) != 0 ? 0x8C : 0) ^ (crc >>> 1);
            }
        }
        return crc;
    }

    /**
     * Decodes tag/value pairs in wire order and keeps duplicates. Varints go to varintValue;
     * length-delimited, 64-bit and 32-bit values are copied raw into bytesValue; wire types 3, 4,
     * 6 and 7 are rejected as truncated.
     */
    public static List parseFields(byte[] payload, boolean requireTrailer) {
        var fields = new ArrayList();
        // A one-element array lets readVarint advance the shared position in place.
        int[] offset = { 0 };
        while (offset[0] < payload.length) {
            // An 11-byte tail of alternating 0x1A/0x0A ends the field list.
            if (
                requireTrailer &&
                payload.length - offset[0] == 11
            ) {
                // Checked only when exactly 11 bytes remain; if they do not match, those bytes are
                // parsed as ordinary fields.
                boolean trailerMarker = true;
                for (int i = 0; i < 11; i++) {
                    trailerMarker =
                        trailerMarker &
                        ((payload[offset[0] + i] & 255) ==
                            (i % 2 == 0 ? 0x1A : 0x0A));
                }
                if (trailerMarker) {
                    break;
                }
            }
            long tag = readVarint(payload, offset);
            ProtoField f = new ProtoField();
            // The field number is the tag's upper bits and the wire type its low three bits;
            // example tag 0x1A is field 3, wire type 2.
            f.fieldNumber = (int) (tag >>> 3);
            int wire = (int) (tag & 7L);
            if (f.fieldNumber < 1) {
                throw new IllegalArgumentException("IGP_TAG");
            }
            if (wire == 0) {
                f.varintValue = readVarint(payload, offset);
            } else {
                long n;
                if (wire == 2) {
                    n = readVarint(payload, offset);
                } else if (wire == 1) {
                    n = 8L;
                } else if (wire == 5) {
                    n = 4L;
                } else {
                    n = -1L;
                }
                // The length must fit in what remains of the payload, which also keeps the int
                // casts below in range.
                if (
                    n < 0L ||
                    n > payload.length - offset[0]
                ) {
                    throw new IllegalArgumentException("IGP_TRUNCATED");
                }
                f.bytesValue = Arrays.copyOfRange(
                    payload,
                    offset[0],
                    offset[0] + (int) n
                );
                offset[0] += (int) n;
            }
            fields.add(f);
        }
        return fields;
    }

    public static List parseRecords(byte[] payload) {
        // Accepts only a listing reply whose field 1 is 6 and field 2 is 2, each present once;
        // every field 3 is a nested record with field 1 as stamp and field 2 as size.
        var fields = parseFields(payload, true);
        if (
            findField(fields, 1).varintValue != 6L ||
            findField(fields, 2).varintValue != 2L
        ) {
            throw new IllegalArgumentException("IGP_LIST_TYPE");
        }
        // Newest stamp first.
        var unique = new TreeMap(Collections.reverseOrder());
        for (ProtoField f : (List<ProtoField>) fields) {
            if (f.fieldNumber == 3) {
                var record = parseFields(f.bytesValue, false);
                long stamp = findField(record, 1).varintValue;
                long size = findField(record, 2).varintValue;
                // The stamp must fit in an unsigned 32-bit value; the size ranges from 14 bytes,
                // the shortest file checkFitHeader accepts, to 20 MiB, the same cap it enforces.
                if (
                    stamp <= 0L ||
                    stamp > 4294967295L ||
                    size < 14L ||
                    size > 20971520L
                ) {
                    throw new IllegalArgumentException("IGP_LIST_RECORD");
                }
                // A stamp repeated with the same size collapses into one entry, and a different
                // size rejects the whole listing. Example: (100, 2000), (100, 2000), (90, 500)
                // yields [(100, 2000), (90, 500)].
                if (
                    unique.containsKey(stamp) &&
                    ((FileEntry) unique.get(stamp)).size != size
                ) {
                    throw new IllegalArgumentException("IGP_LIST_CONFLICT");
                }
                unique.put(stamp, new FileEntry(stamp, size));
            }
        }
        return new ArrayList(unique.values());
    }

    // Returns the single field with the given number; missing or duplicate fields are rejected.
    public static ProtoField findField(List fields, int number) {
        ProtoField found = null;
        for (ProtoField f : (List<ProtoField>) fields) {
            if (f.fieldNumber == number) {
                if (found != null) {
                    throw new IllegalArgumentException("IGP_METADATA");
                }
                found = f;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("IGP_METADATA");
        }
        return found;
    }

    /**
     * Writes an unsigned base-128 varint, low 7 bits first, with the high bit set on every byte
     * but the last; zero becomes the single byte 0x00 and a negative long takes ten bytes.
     */
    static void writeVarint(
        ByteArrayOutputStream output,
        long value
    ) {
        while (true) {
            int toWrite = (int) (value & 127L);
            value >>>= 7;
            output.write(toWrite | (value != 0L ? 0x80 : 0));
            if (value == 0L) {
                break;
            }
        }
    }

    /**
     * Reads a base-128 varint at offset[0] and moves offset past it. At most nine bytes (shifts 0
     * to 56) are accepted, so a tenth continuation byte throws IGP_INTEGER, and running off the
     * array throws IGP_TRUNCATED.
     */
    static long readVarint(byte[] data, int[] offset) {
        long result = 0;
        for (int shift = 0; shift < 63; shift += 7) {
            if (offset[0] >= data.length) {
                throw new IllegalArgumentException("IGP_TRUNCATED");
            }
            int current = data[offset[0]++] & 255;
            result |= (long) (current & 127) << shift;
            if ((current & 128) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("IGP_INTEGER");
    }

    // Validates a FIT file: ".FIT" signature, declared length and CRC-16 over the whole file.
    public static void checkFitHeader(byte[] file) {
        // The first byte is the header size, 12 or 14, and bytes 8 to 11 must be the ASCII
        // signature.
        if (
            file.length < 14 ||
            (file[0] != 12 && file[0] != 14) ||
            file[8] != 46 ||
            file[9] != 70 ||
            file[10] != 73 ||
            file[11] != 84
        ) {
            throw new IllegalArgumentException("IGP_FIT_HEADER");
        }
        // Bytes 4 to 7 hold the data size little-endian, and the file must be exactly header, data
        // and a 2-byte CRC. Example: header 14 and data 1000 require 1016 bytes.
        long fitSize = 0;
        for (int i = 0; i < 4; i++) {
            fitSize |= (long) (file[i + 4] & 255) << (i * 8);
        }
        if (
            fitSize + (file[0] & 255) + 2L != file.length ||
            file.length > 20971520
        ) {
            throw new IllegalArgumentException("IGP_FIT_LENGTH");
        }
        // This reflected CRC-16 (0xA001) runs over the whole file, trailing CRC included, and ends
        // at 0 only when the stored little-endian CRC matches.
        int crc = 0;
        for (byte b : file) {
            crc ^= b & 255;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 1) != 0 ? 0xA001 : 0) ^ (crc >>> 1);
            }
        }
        if (crc != 0) {
            throw new IllegalArgumentException("IGP_FIT_CRC");
        }
    }

    /**
     * Only one value is meaningful: varintValue for wire type 0, bytesValue for the other wire
     * types; the other keeps its default.
     */
    public static final class ProtoField {
        public int fieldNumber;

        public long varintValue;

        public byte[] bytesValue;
    }

    /**
     * Immutable stamp and size pair for one listed file.
     */
    public static final class FileEntry {
        public final long stamp;

        public final long size;

        public FileEntry(long stamp, long size) {
            this.stamp = stamp;
            this.size = size;
        }
    }

    public static final class FrameAssembler {
        /**
         * One buffer per lane 0 to 3; lane 1's buffer is never written, because headers arriving
         * on lane 1 go to queues.
         */
        private final ByteArrayOutputStream[] buffers = {
            new ByteArrayOutputStream(),
            new ByteArrayOutputStream(),
            new ByteArrayOutputStream(),
            new ByteArrayOutputStream()
        };

        /**
         * Headers wait here per lane in arrival order, at most 32 each.
         */
        private final List queues = Arrays.asList(new Deque[] {
            new ArrayDeque(),
            new ArrayDeque(),
            new ArrayDeque(),
            new ArrayDeque()
        });

        // Lane 1 carries headers, which are queued for the lane chosen by their type;
        // other lanes carry payload bytes that complete the queued headers.
        public List feed(
            int lane,
            byte[] chunk
        ) {
            if (lane == 1) {
                if (
                    chunk.length != 20 ||
                    crc8(chunk, 19) != (chunk[19] & 255)
                ) {
                    throw new IllegalArgumentException("IGP_HEADER_CRC");
                }
                // Type-2 headers, the kind toAckHeader builds, are accepted and produce no frames.
                if (chunk[0] == 2) {
                    return Collections.emptyList();
                }
                if (chunk[0] != 1) {
                    throw new IllegalArgumentException("IGP_HEADER");
                }
                // Header byte 1 picks the payload lane: 6 to lane 2, 15 to lane 3, anything else
                // to lane 0. lane is reassigned so the loop below can complete this header at once
                // if its payload has already arrived.
                lane = chunk[1] == 6
                    ? 2
                    : chunk[1] == 15 ? 3 : 0;
                if (((Deque) queues.get(lane)).size() >= 32) {
                    throw new IllegalArgumentException("IGP_FRAME_LIMIT");
                }
                ((Deque) queues.get(lane)).add(chunk.clone());
            } else {
                // Each lane holds at most 65535 bytes, the largest length the 16-bit header field
                // can declare.
                if (buffers[lane].size() + chunk.length > 65535) {
                    throw new IllegalArgumentException("IGP_FRAME_LIMIT");
                }
                buffers[lane].write(chunk, 0, chunk.length);
            }
            var out = new ArrayList();
            // Headers complete in order, each taking the first length bytes of its lane buffer
            // while leftovers wait for the next one. Example: headers of length 3 and 2 queued, 6
            // bytes arrive: two frames come out and 1 byte remains.
            while (!((Deque) queues.get(lane)).isEmpty()) {
                byte[] header = (byte[]) ((Deque) queues.get(
                    lane
                )).peek();
                int length =
                    ((header[7] & 255) << 8) | (header[8] & 255);
                if (buffers[lane].size() < length) break;
                byte[] all = buffers[lane].toByteArray();
                byte[] payload = Arrays.copyOf(all, length);
                // The check runs before the buffer is reset or the header removed, so a mismatch
                // leaves the lane state as it was.
                if (crc8(payload, length) != (header[9] & 255)) {
                    throw new IllegalArgumentException("IGP_PAYLOAD_CRC");
                }
                buffers[lane].reset();
                buffers[lane].write(
                    all,
                    length,
                    all.length - length
                );
                ((Deque) queues.get(
                    lane
                )).remove();
                out.add(new Frame(header, payload));
            }
            return out;
        }
    }

    public static final class Frame {
        public final byte[] header;

        public final byte[] payload;

        Frame(byte[] header, byte[] payload) {
            this.header = header;
            this.payload = payload;
        }

        /**
         * Builds a type-2 header copying bytes 1, 2, 4 and 5 of the received header, with byte 7
         * zeroed, the rest 0xFF and the CRC over bytes 0 to 18.
         */
        public byte[] toAckHeader() {
            var ack = new byte[20];
            Arrays.fill(ack, (byte) 0xFF);
            ack[0] = 2;
            int[] fields = { 1, 2, 4, 5 };
            for (int index = 0; index < 4; index++) {
                int offset = fields[index];
                ack[offset] = this.header[offset];
            }
            ack[7] = 0;
            ack[19] = (byte) crc8(ack, 19);
            return ack;
        }
    }
}
