package com.torsatro.hjyfx.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.kongzue.dialogx.dialogs.WaitDialog
import com.torsatro.core.base.viewmodel.BaseViewModel
import com.torsatro.core.ext.observe
import com.torsatro.hjyfx.base.BaseApplication
import java.lang.reflect.ParameterizedType

/**
 * Shows layoutId, makes the view model named by the type argument, and shows the toasts and the
 * loading dialog that it asks for; then initView and initData.
 */
abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity() {

    abstract val layoutId: Int

    lateinit var viewModel: VM

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // VM is read from this class's direct superclass. A subclass must extend
        // BaseActivity<SomeViewModel> itself, or this cast fails.
        @Suppress("UNCHECKED_CAST")
        val vmClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        viewModel = ViewModelProvider(this, BaseApplication.INSTANCE.viewModelFactory).get(vmClass)
        // Both observers are tied to this activity. A new instance after rotation observes the
        // same view model again.
        observe(viewModel.defUI.toastEvent) {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
        observe(viewModel.defUI.loading) {
            if (it) WaitDialog.show("加载中") else WaitDialog.dismiss()
        }
        // initView and initData run after viewModel is set, so both may use it.
        initView(savedInstanceState)
        initData()
    }
}
