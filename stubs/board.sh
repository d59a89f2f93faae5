#!/bin/sh
# Stand-in for the MPU board: its Linux console on a USB virtual COM port, played on a
# pseudo-terminal. Behind it runs a real sh in a fresh network namespace with only the loopback
# up, so "busybox ifconfig" reports 127.0.0.1. With --uboot it first plays a U-Boot prompt that
# answers every line with "Unknown command", until "reset" hands over to the Linux shell.
# Needs socat, busybox and util-linux (unshare).
# Usage: board.sh [--uboot] <pseudo-terminal path>
if [ "$1" = --console ]; then
    busybox ifconfig lo 127.0.0.1 up
    if [ "$2" = --uboot ]; then
        while read -r line; do
            [ "$line" = reset ] && break
            echo "Unknown command '${line%% *}' - try 'help'"
        done
    fi
    exec sh
fi
uboot=
if [ "$1" = --uboot ]; then
    uboot=--uboot
    shift
fi
if [ $# -ne 1 ]; then
    echo "usage: $0 [--uboot] <pseudo-terminal path>" >&2
    exit 2
fi
netns="unshare -n"
[ "$(id -u)" = 0 ] || netns="unshare -rn"
exec socat pty,link="$1",raw,echo=0 EXEC:"$netns sh $(realpath "$0") --console $uboot",stderr
