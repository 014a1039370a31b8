#!/usr/bin/env bash
# Starts KidsLocator as its users run it: the backend replacement and the Bluetooth GPS receiver
# stand-in (phone 1 only), then a phone: MicroEmulator's window with the MIDlet from KidsLocator.jad,
# with the SMS, GPS and camera stand-ins on its class path.
#   bash run.sh      phone 1 (and the backend)
#   bash run.sh 2    a second phone against the same backend
# Each phone keeps its record store and SMS folders in $KIDSLOCATOR_HOME/phoneN (default
# ~/.kidslocator); the backend keeps its state in $KIDSLOCATOR_HOME/backend-state.txt.
# KIDSLOCATOR_LANG=ru gives the phone a Russian locale.
set -euo pipefail
cd "$(dirname "$0")"
phone=${1:-1}
home=${KIDSLOCATOR_HOME:-$HOME/.kidslocator}
track=$PWD/${GPS_TRACK:-stubs/track.txt}
mvn -B -q package -DskipTests
R=target/run
ST=target/kidslocator-standins.jar
BC=$R/bluecove-2.1.0.jar:$R/bluecove-emu-2.1.0.jar
dir=$home/phone$phone
mkdir -p "$dir/sms/inbox" "$dir/sms/outbox"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if [ "$phone" = 1 ]; then
  java -cp "$ST" stubs.server.Backend 8765 "$home/backend-state.txt" & pids+=($!)
  java -Dgps.track="$track" -cp "$ST:$BC" stubs.gps.BtGpsReceiver & pids+=($!)
  sleep 2
fi
java -Duser.home="$dir" -Dsms.inbox="$dir/sms/inbox" -Dsms.outbox="$dir/sms/outbox" \
  -Dgps.track="$track" -Dbluecove.stack=emulator ${KIDSLOCATOR_LANG:+-Duser.language=$KIDSLOCATOR_LANG} \
  -Dvideo.snapshot.encodings="encoding=jpeg&width=320&height=240" \
  -cp "$ST:$R/microemulator-2.0.4.jar:$R/microemu-jsr-75-2.0.4.jar:$BC" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem KidsLocator.jad
