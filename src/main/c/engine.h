/* The live effect engine: microphone -> delay line -> boost -> speaker, with what is played
 * kept for reading back. The JNI functions in native-lib.c call these. */
#ifndef ENGINE_H
#define ENGINE_H

#include <stdint.h>

void engine_set_stream_values(int rate, int burst);
int engine_create(void);
void engine_delete(void);
void engine_set_delay_ms(int ms);
int engine_get_delay_ms(void);
void engine_set_boost(float level);
void engine_set_effect_on(int on);
double engine_latency_ms(void);
/* Moves up to max samples played since the last call into dst; answers how many. */
int engine_read_recording(int16_t *dst, int max);

#endif
