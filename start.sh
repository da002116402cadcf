#!/usr/bin/env bash
# Starts the app in its host, Robolectric (src/test/java/cyronex/ssfwq/AppHost.kt), which reads
# commands from standard input. Usage: bash start.sh [PORT]   (the server's port, 8080 by default)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="${M2_REPO:-$HOME/.m2/repository}" \
  -Dport="${1:-8080}" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore cyronex.ssfwq.AppHost
