"""The table, block b0 (see ../shared/resources.md)."""


def write(out):
    pass
