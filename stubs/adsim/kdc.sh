#!/bin/sh
# Stand-in for the Kerberos side of the clinic's Active Directory (the domain controller's KDC),
# which can't be had here: sets up and starts Debian's krb5kdc (apt-get install krb5-kdc
# krb5-admin-server krb5-user) for the realm clinic.local on localhost:PORT (default 18088), with the accounts
# of clinic.ldif, the signed-on workstation user ($(id -un), password RootPw1) and the LDAP
# service ldap/localhost, whose keytab adsim.DirectorySim takes for GSSAPI binds.
# Usage: sh stubs/adsim/kdc.sh DIR [PORT]   (then see the lines it prints)
set -e
D=$(cd "${1:?usage: kdc.sh DIR [PORT]}" 2>/dev/null || mkdir -p "$1" && cd "$1" && pwd)
PORT=${2:-18088}
cat > "$D/krb5.conf" <<CONF
[libdefaults]
    default_realm = clinic.local
    dns_lookup_realm = false
    dns_lookup_kdc = false
    rdns = false
    udp_preference_limit = 1
[realms]
    clinic.local = {
        kdc = localhost:$PORT
    }
[domain_realm]
    localhost = clinic.local
CONF
cat > "$D/kdc.conf" <<CONF
[kdcdefaults]
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT
[realms]
    clinic.local = {
        database_name = $D/principal
        key_stash_file = $D/stash
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }
[logging]
    kdc = FILE:$D/kdc.log
CONF
export KRB5_CONFIG="$D/krb5.conf" KRB5_KDC_PROFILE="$D/kdc.conf"
kdb5_util create -s -r clinic.local -P "$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')" >/dev/null
kadmin.local -r clinic.local -q "addprinc -pw Secret1 aberg" >/dev/null 2>&1
kadmin.local -r clinic.local -q "addprinc -pw Secret2 olind" >/dev/null 2>&1
kadmin.local -r clinic.local -q "addprinc -pw RootPw1 $(id -un)" >/dev/null 2>&1
kadmin.local -r clinic.local -q "addprinc -randkey ldap/localhost" >/dev/null 2>&1
kadmin.local -r clinic.local -q "ktadd -k $D/ldap.keytab ldap/localhost" >/dev/null 2>&1
krb5kdc -r clinic.local -P "$D/kdc.pid"
echo RootPw1 | KRB5CCNAME="FILE:$D/cc" kinit "$(id -un)" >/dev/null
echo "KDC pid $(cat "$D/kdc.pid"); stop it with: kill \$(cat $D/kdc.pid)"
echo "directory: java -Djava.security.krb5.conf=$D/krb5.conf -cp ... adsim.DirectorySim 10389 stubs/adsim/clinic.ldif ldap/localhost@clinic.local $D/ldap.keytab"
echo "client:    KRB5CCNAME=FILE:$D/cc java -Djava.security.krb5.conf=$D/krb5.conf ..."
