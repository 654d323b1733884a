/*
 * Stand-in for the server's native library "native" (libnative.so), which is
 * not in this repository: the JNI calls com.dalralin.nat makes on Linux, done
 * with statvfs(3) and /proc/mounts.
 *   NativeDisk.ngetVolume: device, type, capacity and free bytes of the volume
 *     that holds NativeDisk.path; returns 0, 2 when no volume holds the path,
 *     1 on another error.
 *   LinuxVolumeUtil.nlistRoots: adds the mount point of each block device or
 *     network file system to the list; returns 0, 1 on error.
 */
#include <jni.h>
#include <limits.h>
#include <mntent.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>

#define DRIVE_FIXED 3
#define DRIVE_REMOTE 4

static int is_remote(const char *type)
{
    return strcmp(type, "nfs") == 0 || strcmp(type, "nfs4") == 0 || strcmp(type, "cifs") == 0
        || strcmp(type, "smbfs") == 0 || strcmp(type, "smb3") == 0;
}

static int is_storage(const struct mntent *m)
{
    return m->mnt_fsname[0] == '/' || is_remote(m->mnt_type) || strcmp(m->mnt_dir, "/") == 0;
}

static int holds(const char *dir, const char *path)
{
    size_t n = strlen(dir);
    if (strcmp(dir, "/") == 0)
        return 1;
    return strncmp(dir, path, n) == 0 && (path[n] == '\0' || path[n] == '/');
}

JNIEXPORT jint JNICALL Java_com_dalralin_nat_NativeDisk_ngetVolume(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring jpath = (jstring) (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"));
    if (jpath == NULL)
        return 2;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char real[PATH_MAX];
    struct statvfs st;
    int found = realpath(path, real) != NULL && statvfs(real, &st) == 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!found)
        return 2;

    FILE *mounts = setmntent("/proc/mounts", "r");
    if (mounts == NULL)
        return 1;
    char device[PATH_MAX] = "";
    size_t best = 0;
    int type = DRIVE_FIXED;
    struct mntent *m;
    while ((m = getmntent(mounts)) != NULL) {
        size_t n = strlen(m->mnt_dir);
        if (holds(m->mnt_dir, real) && n >= best) {
            best = n;
            strncpy(device, m->mnt_fsname, sizeof(device) - 1);
            type = is_remote(m->mnt_type) ? DRIVE_REMOTE : DRIVE_FIXED;
        }
    }
    endmntent(mounts);

    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "device", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, device));
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "type", "I"), type);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "capacityBytes", "J"),
            (jlong) st.f_blocks * (jlong) st.f_frsize);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "freeBytes", "J"),
            (jlong) st.f_bavail * (jlong) st.f_frsize);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalralin_nat_LinuxVolumeUtil_nlistRoots(JNIEnv *env, jobject self, jobject drives)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, drives), "add", "(Ljava/lang/Object;)Z");
    FILE *mounts = setmntent("/proc/mounts", "r");
    if (mounts == NULL)
        return 1;
    struct mntent *m;
    while ((m = getmntent(mounts)) != NULL) {
        if (is_storage(m)) {
            jstring dir = (*env)->NewStringUTF(env, m->mnt_dir);
            (*env)->CallBooleanMethod(env, drives, add, dir);
            (*env)->DeleteLocalRef(env, dir);
        }
    }
    endmntent(mounts);
    return 0;
}
