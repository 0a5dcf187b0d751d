#!/usr/bin/env bash
# Builds the game and starts it in a MicroEmulator window (needs DISPLAY).
# Extra arguments go to MicroEmulator (before the MIDlet class name).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -DincludeScope=runtime \
    -Dmdep.outputFile=target/run-classpath.txt
exec java -cp "$(cat target/run-classpath.txt):target/classes" org.microemu.app.Main \
    -d device/phone.xml --propertiesjad game.jad --quit "$@" GameMidlet
