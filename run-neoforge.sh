#!/bin/sh
# Starts the NeoForge host in this terminal (after `mvn install`): the mod with src/neoforge/resources (neoforge.mods.toml,
# NeoForge's service descriptors) on the classpath, launched through the Mixin runtime. The world and config go to run/neoforge.
# Extra arguments go to the host: --dist server loads the mod as on a dedicated server (default: client, as in single player).
# Like NeoForge's development run configurations it enables game tests (the console's gametest verb runs them).
set -e
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk* | head -n 1)
export JAVA_HOME
CP=$(mvn -q -pl 001_brechertrainers dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
exec "$JAVA_HOME/bin/java" -Dneoforge.enableGameTest=true -cp "001_brechertrainers/target/classes:001_brechertrainers/src/neoforge/resources:$CP" standin.host.neoforge.NeoForgeHost --run-dir run/neoforge "$@"
