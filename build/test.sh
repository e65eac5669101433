#!/usr/bin/env bash
# Builds the app and runs all tests. The build (which fetches from Maven Central) runs first;
# the tests then run offline inside a network namespace of their own with only the loopback
# (multicast on, 224.0.0.0/4 routed to lo), so that nothing a test sends, the LAN time sync's
# multicast included, can leave this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5 # the test provider, for the offline run
exec unshare -n bash -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo \
  && mvn -B -o surefire:test "$@"' test "$@"
