#!/bin/bash
# The start command: builds the app, then runs the backend stand-in and the app under Robolectric
# (host.Launcher). Arguments go to the launcher: --seconds N, --large, --uri URI, --shots DIR.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
export PATH="$PWD/stubs/bin:$PATH"
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Launcher "$@"
