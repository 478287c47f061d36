#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages if it is absent, starts it on 127.0.0.1 only,
# and (re)creates the sample database of sys_report.properties. Run it as root.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
  pg_createcluster "$version" main
fi
mkdir -p "/etc/postgresql/$version/main/conf.d"
printf "listen_addresses = '127.0.0.1'\nport = 5432\n" > "/etc/postgresql/$version/main/conf.d/maxreports.conf"
pg_ctlcluster "$version" main restart
as_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
if [ -z "$(as_postgres -tAc "select 1 from pg_roles where rolname = 'maxreports'")" ]; then
  as_postgres -c "create role maxreports login password 'maxreports'"
fi
if [ -z "$(as_postgres -tAc "select 1 from pg_database where datname = 'maxreports'")" ]; then
  as_postgres -c "create database maxreports owner maxreports"
fi
PGPASSWORD=maxreports psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U maxreports -d maxreports -f sample.sql
