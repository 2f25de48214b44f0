#!/usr/bin/env bash
# Starts the app under Robolectric (stubs/launcher/Launcher.java):
#   scripts/start.sh [intent-uri] [text of a view to tap ...]
# writes target/screenshot.png and prints the texts on screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" launcher.Launcher "$@"
