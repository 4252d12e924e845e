// Stand-in for the device's reading of an APK archive's signers, which Robolectric's own parser can't do on the JVM:
// its v1 (JAR) path needs StrictJarFile's native code, and its v2/v3 path links to java.nio.DirectByteBuffer
// (IllegalAccessError). The framework still parses the archive; its v1 signers are read and verified here with the
// JDK's JarFile, as a device reads them. Test classes that stage an update name it in @Config(shadows).
package stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PackageArchiveShadow : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing != 0) {
            // A tampered entry fails to read, and the archive with it, as on a device.
            val signers = runCatching { signers(File(archiveFilePath)) }.getOrElse { return null }
            if (signers.isNotEmpty()) info.signWith(signers)
        }
        return info
    }

    /** The certificates that signed every entry of the archive alike; none when an entry is unsigned or signed apart. */
    private fun signers(apk: File): List<Signature> = JarFile(apk, true).use { jar ->
        jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
            // Reading an entry checks it against its signed digest; only then are its signers known.
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates.first().encoded) }.toSet()
        }.distinct().singleOrNull().orEmpty().toList()
    }

    companion object {
        /** An APK made by stubs/data/update-apk.sh: "app" is signed by the installed app's key, "other" by another. */
        fun apk(signer: String): ByteArray = File("target/stub-apk/$signer.apk").readBytes()

        /** Makes the "app" key's certificate the installed app's signer. */
        fun registerInstalledSigner(context: Context) {
            val certificate = File("target/stub-apk/app.crt").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signWith(listOf(Signature(certificate.encoded)))
        }

        @Suppress("DEPRECATION")
        private fun PackageInfo.signWith(signers: List<Signature>) {
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }
            signatures = signers.toTypedArray()
        }
    }
}
