/*
 * Shows the server's web studio. It first enables JavaScript and DOM storage on the WebView, then
 * asks the repository on a background thread for a launch URL and loads it on the UI thread. A
 * failed call, or a reply without a URL, leaves the WebView empty and puts the reason in the
 * connection label instead.
 */
package cn.telroren.gateway

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.telroren.gateway.databinding.ActivityStudioBinding
import cn.telroren.gateway.domain.CreateStudioLaunchUrlUseCase

/**
 * Opens the server's web studio in a WebView, signed in through a launch URL made for the session.
 */
class StudioActivity : Activity() {
    private lateinit var binding: ActivityStudioBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudioBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // Links open inside the WebView rather than in a browser.
        binding.webView.webViewClient = WebViewClient()
        // The bar follows loading progress and hides once a page reaches 100.
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                binding.progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        // Back walks the WebView's history first and closes the activity only when there is none.
        binding.backButton.setOnClickListener {
            if (binding.webView.canGoBack()) binding.webView.goBack() else finish()
        }

        val repository = GatewayRuntime.repository(this)
        // This is the stored session URL, which is blank before any login.
        val serverUrl = repository.connectionState().serverUrl
        binding.connectionLabel.text = "正在连接 $serverUrl"
        Thread {
            val result = CreateStudioLaunchUrlUseCase(repository).invoke()
            runOnUiThread {
                val url = result.getOrNull()
                // getOrNull is null both for a failed call and for a success with no URL.
                // exceptionOrNull then tells them apart, so only the second case shows the
                // fallback text.
                if (url != null) {
                    binding.connectionLabel.text = "已连接 $serverUrl"
                    binding.webView.loadUrl(url)
                } else {
                    binding.progressBar.visibility = View.GONE
                    binding.connectionLabel.text = result.exceptionOrNull()?.message ?: "服务器没有返回工作台地址"
                }
            }
        }.start()
    }
}
