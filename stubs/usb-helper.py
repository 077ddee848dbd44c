#!/usr/bin/env python3
"""Stand-in for the Python USB helper and the phone behind it, standard library only.

It speaks UsbBridgePipe's protocol: frames are a 4-byte big-endian length, then the bytes, on
stdin and stdout; state and the network link are announced as lines on stderr. On
StartNowPlayingUpdates (0x5000) it sends the messages written in hex, one per line, in
now-playing.hex of the folder that STANDIN_PHONE names, where it is set.
"""
import os
import struct
import sys


def say(line):
    print(line, file=sys.stderr, flush=True)


def read_exactly(size):
    data = sys.stdin.buffer.read(size)
    return data if len(data) == size else None


def now_playing_messages():
    folder = os.environ.get("STANDIN_PHONE")
    path = os.path.join(folder, "now-playing.hex") if folder else None
    if not path or not os.path.isfile(path):
        return []
    with open(path) as lines:
        return [bytes.fromhex(line) for line in lines if line.strip()]


def main():
    say("usb attached Stand-in Phone")
    say("ncm standin0 1 02:00:00:00:00:01")
    while True:
        header = read_exactly(4)
        message = header and read_exactly(struct.unpack(">I", header)[0])
        if message is None:
            break
        message_id = struct.unpack(">H", message[4:6])[0] if len(message) >= 6 else -1
        say("received message 0x%04x (%d bytes)" % (message_id, len(message)))
        if message_id == 0x5000:
            for reply in now_playing_messages():
                sys.stdout.buffer.write(struct.pack(">I", len(reply)) + reply)
            sys.stdout.buffer.flush()
    say("usb detached")


if __name__ == "__main__":
    main()
