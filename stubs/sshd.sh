#!/bin/sh
# Stand-in for the SSH host: sshd on 127.0.0.1:${SSH_PORT:-2222}, fresh keys in .sshd/ (client key .sshd/id_ed25519).
set -e
cd "$(dirname "$0")/.."
[ -x /usr/sbin/sshd ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -qy openssh-server; }
d=$PWD/.sshd
[ -f "$d/sshd.pid" ] && kill "$(cat "$d/sshd.pid")" 2>/dev/null && sleep 1
rm -rf "$d" && mkdir -p "$d" /run/sshd
ssh-keygen -q -t ed25519 -N '' -f "$d/host"
ssh-keygen -q -t ed25519 -N '' -f "$d/id_ed25519"
cp "$d/id_ed25519.pub" "$d/authorized_keys"
/usr/sbin/sshd -f /dev/null -h "$d/host" -p "${SSH_PORT:-2222}" -o ListenAddress=127.0.0.1 -o PidFile="$d/sshd.pid" \
  -o AuthorizedKeysFile="$d/authorized_keys" -o StrictModes=no -o "Subsystem sftp internal-sftp"
