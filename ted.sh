#!/bin/bash
# Starts the program: ./ted.sh [options] [file], after `mvn -B package` has built target/.
# The program runs in the working folder $TED_TRABALHO (default: trabalho/ here), which gets the
# shipped parametros.dat when it has none and the GIA validator's script ValidadorGIA; Ted.cfg,
# Trab/, Salv/, Hist/, Agenda.dat and the log are made there. $TED_ALVO names another build
# folder (mvn -DbuildDir=...).
RAIZ=$(cd "$(dirname "$0")" && pwd)
ALVO=${TED_ALVO:-$RAIZ/target}
TRABALHO=${TED_TRABALHO:-$RAIZ/trabalho}

for f in "$ALVO/classes/Principal.class" "$ALVO/stubs-classes" "$ALVO/lib" "$ALVO/native/libted_lib5.so"; do
	if [ ! -e "$f" ]; then
		echo "ted.sh: falta $f; rode antes: mvn -B package" >&2
		exit 1
	fi
done

mkdir -p "$TRABALHO" || exit 1
if [ ! -e "$TRABALHO/parametros.dat" ]; then
	cp "$RAIZ/src/main/resources/parametros.dat" "$TRABALHO/" || exit 1
fi
# The GIA validator, which the program runs as <working folder>/ValidadorGIA: the stand-in of stubs/.
printf '#!/bin/sh\nexec java -cp "%s" ValidadorGIA\n' "$ALVO/stubs-classes" >"$TRABALHO/ValidadorGIA" || exit 1
chmod +x "$TRABALHO/ValidadorGIA" || exit 1

# The Windows certificate store's stand-in (stubs/java/ProvedorSunMSCAPI.java) reads the PKCS#12
# file $TED_REPOSITORIO; by default the user's store that GerarCertificados makes, with the test CA,
# the server's certificates and PRO/ACCompactadoPRO.zip, when the working folder has none.
if [ -z "$TED_REPOSITORIO" ] && [ ! -e "$TRABALHO/certificados/usuario.p12" ]; then
	java -cp "$ALVO/stubs-classes:$ALVO/stubs-lib/*:$ALVO/lib/*" GerarCertificados pasta="$TRABALHO" || exit 1
fi
export TED_REPOSITORIO=${TED_REPOSITORIO:-$TRABALHO/certificados/usuario.p12}

# The program runs in the working folder, so file names are made absolute first; the value of
# -l is a number, not a file.
args=()
nivel=0
for a in "$@"; do
	if [ $nivel = 1 ]; then
		nivel=0
	elif [ "$a" = -l ] || [ "$a" = -L ]; then
		nivel=1
	elif [[ $a != -* && $a != /* ]]; then
		a=$PWD/$a
	fi
	args+=("$a")
done

# Java's fonts as the windows were laid out (Arial's widths), where fonts-liberation is installed.
fontes=()
if [ -e /usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf ]; then
	fontes=(-Dsun.awt.fontconfig="$RAIZ/stubs/fontconfig.properties")
fi

cd "$TRABALHO" || exit 1
exec java -Djna.library.path="$ALVO/native" -Djava.security.properties="$RAIZ/stubs/provedor.security" "${fontes[@]}" -cp "$ALVO/classes:$ALVO/stubs-classes:$ALVO/lib/*" Principal "${args[@]}"
