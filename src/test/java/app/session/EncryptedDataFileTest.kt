package app.session

import android.util.Base64
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedDataFileTest {
    @Test
    fun dataFileIsGzippedThenEncryptedWithTheKeyAndIvTheMetadataCarries() {
        val dir = Files.createTempDirectory("session").toFile()
        val cipher = CipherHelper()
        val dataFile = EncryptedDataFile(dir, cipher)
        dataFile.content = """{"events":[{"name":"Checkout","at":1.5}]}"""

        dataFile.generateFileOnSd()

        val decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
        decrypt.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(cipher.key, Base64.NO_WRAP), "AES"),
            IvParameterSpec(Base64.decode(cipher.iv, Base64.NO_WRAP)),
        )
        val plain = GZIPInputStream(decrypt.doFinal(File(dir, "data.gz.aes").readBytes()).inputStream()).readBytes()
        assertEquals(dataFile.content, String(plain))
        dir.deleteRecursively()
    }
}
