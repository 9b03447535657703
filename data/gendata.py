#!/usr/bin/env python3
"""Writes the game's data files (see README) into the folder given as the only argument."""
import os
import sys

import table


def main(out):
    os.makedirs(out, exist_ok=True)
    table.write(out)


if __name__ == '__main__':
    main(sys.argv[1])
