/* Stand-in for the imaging engine of the phidias SDK. */
#include <jni.h>
