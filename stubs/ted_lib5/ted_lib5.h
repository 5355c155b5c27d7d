/*
 * Stand-in of the native library ted_lib5 (the maker's Windows DLL libted_lib5.dll, loaded by the
 * program through JNA as Interface_ted_lib): the functions of ted_lib5.c that the other files of
 * this stand-in (transmissao.c) may call.
 */
#ifndef TED_LIB5_H
#define TED_LIB5_H

/* Records an event of level nivel in the log file when nivel <= the level given to LigarLog. */
int EventoLog(int nivel, const char *msg);

/* Dumps tam bytes of dados (any byte, NULs included) to the log, in hexadecimal. */
void LogMsg(int nivel, const char *dados, int tam);

#endif
