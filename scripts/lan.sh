#!/usr/bin/env bash
# The test LAN that UPnP (SSDP) runs on, so that no multicast leaves the machine: a veth pair, host
# side rlan0 (10.203.0.1/24) here, its peer in the network namespace remote-lan. Safe to run twice.
set -euo pipefail
ip netns list | grep -qw remote-lan || ip netns add remote-lan
if ! ip link show rlan0 >/dev/null 2>&1; then
  ip link add rlan0 type veth peer name rlan1
  ip link set rlan1 netns remote-lan
fi
ip addr replace 10.203.0.1/24 dev rlan0
ip link set rlan0 up
ip netns exec remote-lan ip addr replace 10.203.0.2/24 dev rlan1
ip netns exec remote-lan ip link set rlan1 up
# Broadcasts to 255.255.255.255 (the TV stand-in's discovery default) go to the test LAN, not eth0.
ip route replace 255.255.255.255/32 dev rlan0
