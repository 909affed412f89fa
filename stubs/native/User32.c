/*
 * Stand-in for Windows' User32 on this machine: only SendInput, as SyntheticKeyboard calls it.
 * There is no Windows input queue here, so each keyboard INPUT is printed as one readable line on standard output.
 * The INPUT layout is Windows': a DWORD type, then the union (KEYBDINPUT: WORD wVk, WORD wScan, DWORD dwFlags, ...)
 * at pointer alignment; cbSize is the size of one INPUT. As Windows' SendInput, it returns the number of events it
 * took (here the keyboard records), so a record whose type is not where it should be is not counted.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define INPUT_KEYBOARD 1
#define KEYEVENTF_EXTENDEDKEY 1
#define KEYEVENTF_KEYUP 2
#define KEYEVENTF_SCANCODE 8

typedef struct {
    uint16_t wVk;
    uint16_t wScan;
    uint32_t dwFlags;
} keybd_head;

unsigned int SendInput(unsigned int count, const unsigned char *inputs, int cbSize)
{
    unsigned int taken = 0;
    for (unsigned int i = 0; i < count; i++) {
        const unsigned char *input = inputs + (size_t) i * cbSize;
        uint32_t type;
        keybd_head ki;
        memcpy(&type, input, sizeof(type));
        if (type != INPUT_KEYBOARD) {
            continue;
        }
        memcpy(&ki, input + sizeof(void *), sizeof(ki));
        printf("SendInput: %s 0x%02x%s key %s\n", (ki.dwFlags & KEYEVENTF_SCANCODE) ? "scan code" : "virtual key",
               (ki.dwFlags & KEYEVENTF_SCANCODE) ? ki.wScan : ki.wVk, (ki.dwFlags & KEYEVENTF_EXTENDEDKEY) ? " extended" : "",
               (ki.dwFlags & KEYEVENTF_KEYUP) ? "up" : "down");
        taken++;
    }
    fflush(stdout);
    return taken;
}
