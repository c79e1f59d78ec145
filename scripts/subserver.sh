#!/bin/bash
# A sub server (common.server.SubServerMain) beside its parent task server (common.server.ServerMain)
# on this one machine, each as its own host, as the sub server's design implies: the sub server
# terminates every connection to the PostgreSQL on localhost and drops and restores database cupman
# there (pg_dump/psql -h localhost), listens on the port it connects to (system.port) and reads the
# parent's query log from the PostgreSQL on the parent's host. So each server here runs in its own
# network namespace with its own PostgreSQL cluster (own data and socket folder, trust auth, superuser
# cupman) on the namespace's 127.0.0.1:5432 and its bridge address; the machine's own cluster is
# never reached. The bridge cupman-br0 joins them and this machine:
#   parent 10.231.0.1 (namespace cupman-parent), sub 10.231.0.2 (cupman-sub), this machine 10.231.0.254;
# both servers listen on port 9001 of their host (and serve their dumps on 8092).
#
# Usage, as root, from the repo root (CLASSPATH: the compiled classes and the libraries):
#   scripts/subserver.sh parent CLASSPATH  parent host: ServerMain, database built by CreateDatabase
#   scripts/subserver.sh sub CLASSPATH     sub host: SubServerMain, returns once it has synced
#   scripts/subserver.sh up CLASSPATH      both
#   scripts/subserver.sh down              stops both and removes the hosts
# Folders and logs: $CUPMAN_SUBSERVER_DIR (default /tmp/cupman-subserver)/{parent,sub}/{work,pg.log}.
set -euo pipefail
ROOT=$(pwd)
DIR=${CUPMAN_SUBSERVER_DIR:-/tmp/cupman-subserver}
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
NET=10.231.0
PORT=9001
declare -A ADDR=([parent]=$NET.1 [sub]=$NET.2)

log() { echo "subserver.sh: $*" >&2; }
in_ns() { local host=$1; shift; ip netns exec cupman-$host "$@"; }
# psql on the host's own cluster over TCP; PGHOST keeps it off the machine's socket folder.
sql() { local host=$1 db=$2; shift 2; in_ns $host env PGHOST=127.0.0.1 $PGBIN/psql -X -q -At -U cupman -d $db "$@"; }

# host_up HOST SYSTEM: the host's namespace, cluster and working folder; SYSTEM is the task server
# it connects to (the parent's address for the sub server, itself for the parent).
host_up() {
	local host=$1 system=$2 addr=${ADDR[$1]} d=$DIR/$1
	ip link show cupman-br0 >/dev/null 2>&1 || {
		ip link add cupman-br0 type bridge
		ip addr add $NET.254/24 dev cupman-br0
		ip link set cupman-br0 up
	}
	ip netns add cupman-$host
	ip link add cupman-$host type veth peer name eth0 netns cupman-$host
	ip link set cupman-$host master cupman-br0 up
	ip -n cupman-$host addr add $addr/24 dev eth0
	ip -n cupman-$host link set eth0 up
	ip -n cupman-$host link set lo up

	mkdir -p $d/pgdata $d/run $d/work
	touch $d/pg.log
	chown postgres: $d/pgdata $d/run $d/pg.log
	runuser -u postgres -- $PGBIN/initdb -D $d/pgdata -U cupman --auth=trust -E UTF8 --locale=C.UTF-8 >$d/initdb.log
	cat >>$d/pgdata/postgresql.conf <<-EOF
		listen_addresses = '127.0.0.1,$addr'
		port = 5432
		unix_socket_directories = '$d/run'
		shared_buffers = 16MB
		fsync = off
	EOF
	echo "host all all $NET.0/24 trust" >>$d/pgdata/pg_hba.conf
	in_ns $host runuser -u postgres -- $PGBIN/pg_ctl -D $d/pgdata -l $d/pg.log -w start >/dev/null

	# Before anything runs: localhost:5432 on this host must be this host's own cluster.
	local name
	for name in localhost 127.0.0.1 $addr; do
		[ "$(in_ns $host env PGHOST=$name $PGBIN/psql -X -At -U cupman -d postgres -c 'SHOW data_directory')" = $d/pgdata ] \
			|| { log "$name:5432 on $host is not its own cluster"; exit 1; }
	done

	# The working folder: the repo root's files, but the server's own ones.
	local f
	for f in "$ROOT"/*; do
		case ${f##*/} in passwords.xml|queryId*|dumps|files|*.log|log.txt*) ;; *) ln -s "$f" $d/work/ ;; esac
	done
	cat >$d/work/passwords.xml <<-EOF
		<passwords>
			<database><password username="cupman"><host>127.0.0.1</host><db>cupman</db></password></database>
			<listen><password><port>$PORT</port></password></listen>
			<system><password><host>$system</host><port>$PORT</port></password></system>
		</passwords>
	EOF
}

java_in() {
	local host=$1 log=$2; shift 2
	cd $DIR/$host/work
	# ip netns exec and setsid exec java: its pid is $! and leads its own process group.
	ip netns exec cupman-$host setsid java -cp "$CP" "$@" >$DIR/$host/$log 2>&1 </dev/null &
	echo $! >$DIR/$host/pid
	cd "$ROOT"
}

wait_for() {
	local host=$1 log=$2 text=$3 i
	for i in $(seq 300); do
		grep -q "$text" $DIR/$host/$log 2>/dev/null && return 0
		kill -0 $(cat $DIR/$host/pid) 2>/dev/null || break
		sleep 0.5
	done
	log "no '$text' in $DIR/$host/$log"; exit 1
}

parent() {
	host_up parent 127.0.0.1
	sql parent postgres -c "CREATE DATABASE cupman"
	java_in parent server.log common.server.ServerMain
	wait_for parent server.log "Listening on port $PORT"
	(cd $DIR/parent/work && in_ns parent java -cp "$CP" db.construction.CreateDatabase >$DIR/parent/create.log 2>&1) \
		|| { log "CreateDatabase failed, see $DIR/parent/create.log"; exit 1; }
	log "parent listens on ${ADDR[parent]}:$PORT"
}

sub() {
	host_up sub ${ADDR[parent]}
	# The sub host's own query log, in the parent's form (the dump holds only database cupman).
	sql sub postgres -c "CREATE DATABASE querylog"
	in_ns sub env PGHOST=${ADDR[parent]} $PGBIN/pg_dump -s -U cupman querylog | sql sub querylog >/dev/null
	java_in sub server.log common.server.SubServerMain
	wait_for sub server.log "Listening on port $PORT"
	wait_for sub server.log "from SavingDump to OK"
	log "sub server synced and listens on ${ADDR[sub]}:$PORT"
}

down() {
	local host pid
	for host in sub parent; do
		pid=$(cat $DIR/$host/pid 2>/dev/null) && kill -- -$pid 2>/dev/null || true
		[ -f $DIR/$host/pgdata/postmaster.pid ] && runuser -u postgres -- $PGBIN/pg_ctl -D $DIR/$host/pgdata -m immediate -w stop >/dev/null || true
		ip link del cupman-$host 2>/dev/null || true
		ip netns del cupman-$host 2>/dev/null || true
	done
	ip link del cupman-br0 2>/dev/null || true
	rm -rf $DIR
}

case ${1:-} in
	parent|sub|up) CP=${2:?CLASSPATH}; [ $1 = sub ] || down; if [ $1 = up ]; then parent; sub; else $1; fi ;;
	down) down ;;
	*) sed -n '13,18p' "$0"; exit 2 ;;
esac
