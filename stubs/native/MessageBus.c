/*
 * Stand-in for the maker's native message-bus library, with the calls com.garrafen.messagebus.nativeif maps.
 * A bus is a folder /tmp/garrafen-messagebus-UID/NAME shared by the processes on this machine. Each client binds a
 * datagram socket UUID.sock there and holds an flock on UUID.lock while it lives, so a client whose process dies is
 * seen as gone. send delivers to one client, or to every other client when the destination is NULL; recv blocks
 * until a message comes or the bus is closed; the presence callback fires when another client joins or leaves.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/un.h>
#include <unistd.h>

#define HEADER 32
#define MAX_PAYLOAD 65536
#define MAX_KNOWN 1024

typedef void (*presence_callback)(void *userData, const uint8_t *client, int presence);

typedef struct {
    uint8_t source[16];
    uint8_t destination[16];
    int32_t length;
} bus_message;

typedef struct {
    /* The part the Java mapping reads. */
    struct { int32_t bufferLen, clientLen, messageLen; } shared;
    struct { uint8_t uuid[16]; } client;
    /* Private state. */
    char dir[200];
    char id[33];
    int sock, lock, wake[2], closed, receivers, watching;
    uint8_t *frame;
    pthread_mutex_t mutex;
    pthread_cond_t idle;
    pthread_t watcher;
    presence_callback callback;
    char known[MAX_KNOWN][33];
    int knownCount;
} message_bus;

static __thread char last_error[256];

static int fail(const char *what)
{
    snprintf(last_error, sizeof(last_error), "%s: %s", what, errno ? strerror(errno) : "failed");
    return 0;
}

static void to_hex(const uint8_t *uuid, char *hex)
{
    for (int i = 0; i < 16; i++) {
        sprintf(hex + 2 * i, "%02x", uuid[i]);
    }
}

static void from_hex(const char *hex, uint8_t *uuid)
{
    for (int i = 0; i < 16; i++) {
        unsigned int b;
        sscanf(hex + 2 * i, "%2x", &b);
        uuid[i] = (uint8_t) b;
    }
}

static void file_path(const message_bus *bus, const char *id, const char *ext, char *out, size_t len)
{
    snprintf(out, len, "%s/%s.%s", bus->dir, id, ext);
}

/* A client lives while its lock file is locked; a dead client's files are cleared away. */
static int client_alive(const message_bus *bus, const char *id)
{
    char path[300];
    file_path(bus, id, "lock", path, sizeof(path));
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        return 0;
    }
    if (flock(fd, LOCK_SH | LOCK_NB) != 0) {
        close(fd);
        return 1;
    }
    unlink(path);
    file_path(bus, id, "sock", path, sizeof(path));
    unlink(path);
    close(fd);
    return 0;
}

/* Calls visit for every other live client on the bus; returns how many there are. */
static int each_client(message_bus *bus, void (*visit)(message_bus *, const char *, void *), void *arg)
{
    DIR *dir = opendir(bus->dir);
    struct dirent *entry;
    int count = 0;
    if (dir == NULL) {
        return 0;
    }
    while ((entry = readdir(dir)) != NULL) {
        if (strlen(entry->d_name) != 37 || strcmp(entry->d_name + 32, ".lock") != 0) {
            continue;
        }
        char id[33];
        memcpy(id, entry->d_name, 32);
        id[32] = 0;
        if (strcmp(id, bus->id) != 0 && client_alive(bus, id)) {
            count++;
            if (visit != NULL) {
                visit(bus, id, arg);
            }
        }
    }
    closedir(dir);
    return count;
}

static int deliver(message_bus *bus, const char *id, const uint8_t *frame, size_t len)
{
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    file_path(bus, id, "sock", addr.sun_path, sizeof(addr.sun_path));
    return sendto(bus->sock, frame, len, 0, (struct sockaddr *) &addr, sizeof(addr)) == (ssize_t) len;
}

static int read_int(const char *path, int fallback)
{
    FILE *f = fopen(path, "r");
    int value = fallback;
    if (f != NULL) {
        if (fscanf(f, "%d", &value) != 1) {
            value = fallback;
        }
        fclose(f);
    }
    return value;
}

message_bus *message_bus_open(const char *name, int bufferSize, int maxClients, int maxMessages)
{
    message_bus *bus = calloc(1, sizeof(message_bus));
    char path[300], temp[300];
    snprintf(path, sizeof(path), "/tmp/garrafen-messagebus-%d", (int) getuid());
    mkdir(path, 0700);
    snprintf(bus->dir, sizeof(bus->dir), "%s/%s", path, name);
    mkdir(bus->dir, 0700);

    int random = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (random < 0 || read(random, bus->client.uuid, 16) != 16) {
        fail("Unable to make a client id");
        free(bus);
        return NULL;
    }
    close(random);
    bus->client.uuid[6] = (bus->client.uuid[6] & 0x0f) | 0x40;
    bus->client.uuid[8] = (bus->client.uuid[8] & 0x3f) | 0x80;
    to_hex(bus->client.uuid, bus->id);

    if (each_client(bus, NULL, NULL) >= maxClients) {
        errno = 0;
        fail("The message bus is full");
        free(bus);
        return NULL;
    }

    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    file_path(bus, bus->id, "sock", addr.sun_path, sizeof(addr.sun_path));
    bus->sock = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (bus->sock < 0 || bind(bus->sock, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        fail("Unable to join the message bus");
        free(bus);
        return NULL;
    }
    int socketBuffer = 4 * MAX_PAYLOAD;
    struct timeval timeout = {.tv_sec = 5};
    setsockopt(bus->sock, SOL_SOCKET, SO_SNDBUF, &socketBuffer, sizeof(socketBuffer));
    setsockopt(bus->sock, SOL_SOCKET, SO_RCVBUF, &socketBuffer, sizeof(socketBuffer));
    setsockopt(bus->sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));

    /* The lock is taken under a temporary name, so a visible lock file always belongs to a live client. */
    file_path(bus, bus->id, "new", temp, sizeof(temp));
    file_path(bus, bus->id, "lock", path, sizeof(path));
    bus->lock = open(temp, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
    if (bus->lock < 0 || flock(bus->lock, LOCK_EX) != 0 || rename(temp, path) != 0) {
        fail("Unable to register on the message bus");
        close(bus->sock);
        unlink(addr.sun_path);
        free(bus);
        return NULL;
    }

    int queue = read_int("/proc/sys/net/unix/max_dgram_qlen", maxMessages);
    bus->shared.bufferLen = bufferSize < MAX_PAYLOAD ? bufferSize : MAX_PAYLOAD;
    bus->shared.clientLen = maxClients;
    bus->shared.messageLen = maxMessages < queue ? maxMessages : queue;
    bus->frame = malloc(HEADER + bus->shared.bufferLen);
    pthread_mutex_init(&bus->mutex, NULL);
    pthread_cond_init(&bus->idle, NULL);
    if (pipe(bus->wake) != 0) {
        fail("Unable to open the message bus");
        return NULL;
    }
    return bus;
}

typedef struct {
    const uint8_t *frame;
    size_t len;
} broadcast;

static void deliver_to(message_bus *bus, const char *id, void *arg)
{
    broadcast *b = arg;
    deliver(bus, id, b->frame, b->len);
}

int message_bus_send(message_bus *bus, const uint8_t *destination, const uint8_t *data, int length)
{
    if (bus->closed) {
        errno = 0;
        return fail("The message bus is closed");
    }
    if (length < 0 || length > bus->shared.bufferLen) {
        errno = EMSGSIZE;
        return fail("Message does not fit the bus buffer");
    }
    uint8_t *frame = malloc(HEADER + length);
    memcpy(frame, bus->client.uuid, 16);
    memset(frame + 16, 0, 16);
    memcpy(frame + HEADER, data, length);
    int ok = 1;
    if (destination == NULL) {
        broadcast b = {frame, HEADER + length};
        each_client(bus, deliver_to, &b);
    } else {
        char id[33];
        memcpy(frame + 16, destination, 16);
        to_hex(destination, id);
        if (!client_alive(bus, id) || !deliver(bus, id, frame, HEADER + length)) {
            ok = fail("Unable to deliver to client");
        }
    }
    free(frame);
    return ok;
}

int message_bus_recv(message_bus *bus, bus_message *message, uint8_t *buffer, int bufferLen)
{
    pthread_mutex_lock(&bus->mutex);
    if (bus->closed) {
        pthread_mutex_unlock(&bus->mutex);
        errno = 0;
        return fail("The message bus is closed");
    }
    bus->receivers++;
    pthread_mutex_unlock(&bus->mutex);

    int ok = 0;
    struct pollfd fds[2] = {{.fd = bus->sock, .events = POLLIN}, {.fd = bus->wake[0], .events = POLLIN}};
    while (!bus->closed) {
        if (poll(fds, 2, -1) < 0 && errno != EINTR) {
            fail("Unable to wait for a message");
            break;
        }
        if (fds[1].revents || !(fds[0].revents & POLLIN)) {
            continue;
        }
        ssize_t n = recv(bus->sock, bus->frame, HEADER + bus->shared.bufferLen, MSG_DONTWAIT);
        if (n < HEADER) {
            continue;
        }
        memcpy(message->source, bus->frame, 16);
        memcpy(message->destination, bus->frame + 16, 16);
        message->length = (int32_t) (n - HEADER);
        memcpy(buffer, bus->frame + HEADER, message->length < bufferLen ? message->length : bufferLen);
        ok = 1;
        break;
    }
    if (!ok && bus->closed) {
        errno = 0;
        fail("The message bus is closed");
    }

    pthread_mutex_lock(&bus->mutex);
    bus->receivers--;
    pthread_cond_broadcast(&bus->idle);
    pthread_mutex_unlock(&bus->mutex);
    return ok;
}

int message_bus_client_active(message_bus *bus, const uint8_t *client)
{
    char id[33];
    if (client == NULL) {
        return 0;
    }
    to_hex(client, id);
    return strcmp(id, bus->id) == 0 ? !bus->closed : client_alive(bus, id);
}

const char *message_bus_get_last_error(void)
{
    return last_error;
}

static void collect(message_bus *bus, const char *id, void *arg)
{
    char (*seen)[33] = arg;
    int i = 0;
    while (i < MAX_KNOWN - 1 && seen[i][0]) {
        i++;
    }
    strcpy(seen[i], id);
}

static int listed(char (*list)[33], int count, const char *id)
{
    for (int i = 0; i < count; i++) {
        if (strcmp(list[i], id) == 0) {
            return 1;
        }
    }
    return 0;
}

/* Watches the bus folder and reports clients that arrived or departed since the last look. */
static void *watch(void *arg)
{
    message_bus *bus = arg;
    static __thread char seen[MAX_KNOWN][33];
    struct pollfd wake = {.fd = bus->wake[0], .events = POLLIN};
    while (bus->watching && !bus->closed) {
        poll(&wake, 1, 100);
        memset(seen, 0, sizeof(seen));
        int count = each_client(bus, collect, seen);
        uint8_t uuid[16];
        for (int i = 0; i < bus->knownCount; i++) {
            if (!listed(seen, count, bus->known[i]) && bus->watching) {
                from_hex(bus->known[i], uuid);
                bus->callback(bus, uuid, 0);
            }
        }
        for (int i = 0; i < count; i++) {
            if (!listed(bus->known, bus->knownCount, seen[i]) && bus->watching) {
                from_hex(seen[i], uuid);
                bus->callback(bus, uuid, 1);
            }
        }
        memcpy(bus->known, seen, sizeof(seen));
        bus->knownCount = count;
    }
    return NULL;
}

void message_bus_add_presence_listener(message_bus *bus, presence_callback callback)
{
    if (bus->watching || bus->closed) {
        return;
    }
    /* Clients already on the bus are known; the callback is for those that join or leave from now on. */
    memset(bus->known, 0, sizeof(bus->known));
    bus->knownCount = each_client(bus, collect, bus->known);
    bus->callback = callback;
    bus->watching = 1;
    pthread_create(&bus->watcher, NULL, watch, bus);
}

void message_bus_remove_presence_listener(message_bus *bus, presence_callback callback)
{
    (void) callback;
    if (bus->watching) {
        bus->watching = 0;
        if (!pthread_equal(pthread_self(), bus->watcher)) {
            pthread_join(bus->watcher, NULL);
        }
    }
}

/* Closing wakes every waiting recv; the record itself stays allocated, so a late call only sees a closed bus. */
int message_bus_close(message_bus *bus)
{
    char path[300];
    pthread_mutex_lock(&bus->mutex);
    if (bus->closed) {
        pthread_mutex_unlock(&bus->mutex);
        errno = 0;
        return fail("The message bus is already closed");
    }
    bus->closed = 1;
    if (write(bus->wake[1], "x", 1) != 1) {
        pthread_mutex_unlock(&bus->mutex);
        return fail("Unable to wake the bus readers");
    }
    while (bus->receivers > 0) {
        pthread_cond_wait(&bus->idle, &bus->mutex);
    }
    pthread_mutex_unlock(&bus->mutex);
    message_bus_remove_presence_listener(bus, bus->callback);

    file_path(bus, bus->id, "sock", path, sizeof(path));
    unlink(path);
    file_path(bus, bus->id, "lock", path, sizeof(path));
    unlink(path);
    close(bus->sock);
    close(bus->lock);
    return 1;
}
