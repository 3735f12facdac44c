#!/usr/bin/env bash
# Installs and starts the servers that the tests use, all on 127.0.0.1, then builds and runs the tests.
#   Redis shards (DefaultRedisClient, ShardedRedisClient): 6380, 6381
#   Redis Cluster of three masters (ClusterRedisClient): 7000, 7001, 7002
#   memcached (DefaultMemcachedClient): 11211
# Nothing is saved to disk; each cluster node keeps its nodes.conf in a temporary folder.
set -eu
cd "$(dirname "$0")"

if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null || ! command -v memcached >/dev/null; then
	apt-get update
	apt-get install -y redis-server memcached
fi

redis_up() { [ "$(redis-cli -h 127.0.0.1 -p "$1" ping 2>/dev/null)" = PONG ]; }
memcached_up() {
	timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/11211 && printf "version\r\n" >&3 && read -r l <&3 && [[ $l == VERSION* ]]' 2>/dev/null
}
wait_for() { for _ in $(seq 50); do "$@" && return 0; sleep 0.2; done; echo "not answering: $*" >&2; return 1; }

for port in 6380 6381; do
	redis_up $port || redis-server --bind 127.0.0.1 --port $port --save '' --appendonly no --daemonize yes
done
for port in 7000 7001 7002; do
	if ! redis_up $port; then
		dir=$(mktemp -d)
		redis-server --bind 127.0.0.1 --port $port --save '' --appendonly no --daemonize yes \
			--cluster-enabled yes --dir "$dir" --cluster-config-file nodes-$port.conf
	fi
done
memcached_up || memcached -d -u nobody -l 127.0.0.1 -p 11211

for port in 6380 6381 7000 7001 7002; do wait_for redis_up $port; done
wait_for memcached_up

cluster_ok() { redis-cli -h 127.0.0.1 -p "$1" cluster info | grep -q 'cluster_state:ok'; }
if ! cluster_ok 7000; then
	redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
	for port in 7000 7001 7002; do wait_for cluster_ok $port; done
fi

mvn -B test
