/*
 * Stand-in for Windows' Kernel32 on this machine: only CreateMutexA, as MSignDesktop.setupExclusiveMutex calls it.
 * A named mutex is a lock file held with flock() for the life of the process, shared by the user's processes.
 * The first holder gets a handle; while another holder keeps the name, the call still returns a handle and leaves
 * 183 (ERROR_ALREADY_EXISTS) in errno, which JNA's Native.getLastError() reads. NULL on failure.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/file.h>
#include <unistd.h>

#define ERROR_ALREADY_EXISTS 183

void *CreateMutexA(void *security, int initialOwner, const char *name)
{
    char path[512];
    (void) security;
    (void) initialOwner;
    snprintf(path, sizeof(path), "/tmp/%s-%d.mutex", name, (int) getuid());
    int fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
    if (fd < 0) {
        return NULL;
    }
    int already = flock(fd, LOCK_EX | LOCK_NB) != 0;
    errno = already ? ERROR_ALREADY_EXISTS : 0;
    return (void *) (intptr_t) (fd + 1);
}
