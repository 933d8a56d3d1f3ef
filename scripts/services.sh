#!/usr/bin/env bash
# Installs and starts what the notifier needs on this machine (Debian, as root): RabbitMQ, PostgreSQL with the
# role and database "notifier", and pylsp (with pyflakes for diagnostics). Makes the local appliance key files,
# the DB key and run/db_config.yml (a fresh role password, encrypted) under run/, which git ignores.
set -eu
cd "$(dirname "$0")/.."
need=""
command -v rabbitmq-server >/dev/null || need="$need rabbitmq-server"
command -v pg_ctlcluster >/dev/null || need="$need postgresql"
/usr/bin/python3 -c 'import pylsp, pyflakes' 2>/dev/null || need="$need python3-pylsp python3-pyflakes"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
rabbitmq-diagnostics -q ping >/dev/null 2>&1 || rabbitmq-server -detached
for _ in $(seq 30); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl -q await_startup
service postgresql start

mkdir -p run
[ -s run/APPLIANCE_PRIVATE_KEY ] || openssl rand -hex 32 > run/APPLIANCE_PRIVATE_KEY
[ -s run/APPLIANCE_PUBLIC_KEY ] || openssl rand -hex 16 > run/APPLIANCE_PUBLIC_KEY
[ -s run/db.key ] || openssl rand -hex 16 > run/db.key
PW=$(openssl rand -hex 12)
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'notifier') THEN CREATE ROLE notifier LOGIN; END IF;
END \$\$;
ALTER ROLE notifier PASSWORD '$PW';
SQL
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'notifier'\"" | grep -q 1 \
  || su postgres -c "createdb -O notifier notifier"
ENC=$(printf %s "$PW" | openssl enc -aes-128-ecb -K "$(cat run/db.key)" -base64 -A)
sed "s|^pg_password:.*|pg_password: $ENC|" config/db_config.yml > run/db_config.yml
