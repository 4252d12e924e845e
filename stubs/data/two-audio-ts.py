#!/usr/bin/env python3
# Writes provider/streams/two-audio.ts: a short MPEG-TS stream with two AAC (ADTS) audio tracks in English
# and Portuguese (PAT, PMT with ISO 639 language descriptors, one PES of silent frames per track), so a
# player sees two audio languages to choose from. Run from stubs/data.
import struct

def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc

def section(table_id, body):
    head = bytes([table_id]) + struct.pack('>H', 0xB000 | (len(body) + 4))
    return head + body + struct.pack('>I', crc32_mpeg(head + body))

def packet(pid, payload, counter, start=True):
    header = bytes([0x47, (0x40 if start else 0) | pid >> 8, pid & 0xFF])
    if len(payload) == 184:
        return header + bytes([0x10 | counter]) + payload
    stuffing = 183 - len(payload)
    adaptation = bytes([stuffing]) + (bytes([0x00]) + b'\xff' * (stuffing - 1) if stuffing else b'')
    return header + bytes([0x30 | counter]) + adaptation + payload

def psi(pid, table):
    payload = b'\x00' + table
    return packet(pid, payload + b'\xff' * (184 - len(payload)), 0)

def adts(payload_len=8):
    length = 7 + payload_len
    return bytes([0xFF, 0xF1, 0x50, 0x80 | length >> 11, (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC]) + bytes(payload_len)

def pes(pts, frames):
    data = b''.join(adts() for _ in range(frames))
    stamp = bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1, (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1])
    return b'\x00\x00\x01\xC0' + struct.pack('>H', 3 + 5 + len(data)) + b'\x80\x80\x05' + stamp + data

pat = section(0x00, struct.pack('>HBBBHH', 1, 0xC1, 0, 0, 1, 0xE100))
streams = b''.join(bytes([0x0F]) + struct.pack('>HH', 0xE000 | pid, 0xF006) + b'\x0a\x04' + lang + b'\x00'
                   for pid, lang in ((0x101, b'eng'), (0x102, b'por')))
pmt = section(0x02, struct.pack('>HBBBHH', 1, 0xC1, 0, 0, 0xFFFF, 0xF000) + streams)
out = [psi(0, pat), psi(0x100, pmt)]
for counter in range(3):
    for pid in (0x101, 0x102):
        out.append(packet(pid, pes(90000 + counter * 9000, 4), counter))
out += [bytes([0x47, 0x1F, 0xFF, 0x10]) + b'\xff' * 184] * 4
open('provider/streams/two-audio.ts', 'wb').write(b''.join(out))
