#!/usr/bin/env bash
# Builds the plugin zip, installs it into Elasticsearch 2.4.6 unpacked under target/, and starts
# Elasticsearch in the foreground on localhost:9200.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:unpack -Dartifact=org.elasticsearch.distribution.tar:elasticsearch:2.4.6:tar.gz -DoutputDirectory=target
es=target/elasticsearch-2.4.6
"$es/bin/plugin" remove topvi-plugin >/dev/null 2>&1 || true
"$es/bin/plugin" install --batch "file://$PWD/target/topvi-plugin-1.0.zip"
# Java 9 and later lack the ParNew collector that Elasticsearch 2.x asks for by default
export ES_GC_OPTS=-XX:+UseG1GC
exec "$es/bin/elasticsearch" -Des.insecure.allow.root=true -Des.network.host=127.0.0.1
