#!/bin/bash
# Starts the app under Robolectric (its host here) and carries out the steps given as arguments.
# Example: ./start.sh wait=2500 png=/tmp/main.png
set -eu
cd "$(dirname "$0")"
mvn -q test-compile
if [ ! -f target/classes/com/britetix/assist/app/AssistApp.class ]; then
    echo "The app's classes are not in the build yet (AssistApp is still in pom.xml's exclude list)."
    exit 1
fi
mvn -q surefire:test -Dtest=Start -Dsteps="$*" -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
    | grep -vE "^\[(INFO|WARNING)\]|^WARNING:|^\[Robolectric\] WARN|Matching wrappers|^Invalid ID"
