#!/bin/sh
# Starts the Fabric host in this terminal (after `mvn install`): the mod with src/fabric/resources (fabric.mod.json, Fabric's
# service descriptors) on the classpath, launched through the Mixin runtime. The world and config go to run/fabric.
set -e
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk* | head -n 1)
export JAVA_HOME
CP=$(mvn -q -pl 001_brechertrainers dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
exec "$JAVA_HOME/bin/java" -cp "001_brechertrainers/target/classes:001_brechertrainers/src/fabric/resources:$CP" standin.host.fabric.FabricHost --run-dir run/fabric "$@"
