#!/usr/bin/env bash
# Starts the app under Robolectric as a phone would, with the stand-in backend; see
# src/test/java/com/fenritia/cloudsleep/launcher/LaunchSession.java for the arguments.
#   ./launch.sh                                   the launcher activity and what it opens
#   ./launch.sh --tap tvAgree --wait 2000 --png target/screen.png
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx4g --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
  com.fenritia.cloudsleep.launcher.Launcher "$@"
