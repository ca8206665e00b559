#!/usr/bin/env python3
"""Writes the 25 raw sounds the code names (src/main/res/raw/<name>.wav), each a short plain tone.

Run from the project's root: python3 tools/sounds.py
"""
import math, os, struct

RATE = 8000
# name: (frequency in Hz, length in seconds)
SOUNDS = {
    "walking": (220, 0.15), "menu": (440, 1.0), "ui_back": (330, 0.08), "ui_select": (660, 0.08),
    "ui_navigate": (550, 0.05), "ui_toggle": (770, 0.06),
    "female_0": (600, 0.2), "female_1": (650, 0.2), "female_2": (700, 0.2),
    "male_0": (300, 0.2), "male_1": (330, 0.2), "male_2": (360, 0.2),
}
for i in range(1, 8):
    SOUNDS["amb_birds_chirping_%d" % i] = (1500 + 100 * i, 0.3)
for i in range(1, 6):
    SOUNDS["amb_traffic_bkg_%d" % i] = (90 + 10 * i, 0.5)
SOUNDS["traffic_noise1"] = (80, 0.5)


def tone(freq, seconds):
    n = int(RATE * seconds)
    return bytes(128 + int(60 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(n))


def wav(data):
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) + b"data" + struct.pack("<I", len(data)) + data)


if __name__ == "__main__":
    out = os.path.join("src", "main", "res", "raw")
    os.makedirs(out, exist_ok=True)
    for name, (freq, seconds) in SOUNDS.items():
        with open(os.path.join(out, name + ".wav"), "wb") as f:
            f.write(wav(tone(freq, seconds)))
