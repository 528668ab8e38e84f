package com.galvivo.iapv4.google

////////////////////////////////////////////////////////////////////////////////
// PlayStore onResume TASK
////////////////////////////////////////////////////////////////////////////////
internal object OnResumeTask: Runnable {
    override fun run() {
        // On resume, a purchase still marked in progress is closed out as an error.
        if (PlayStore.isPurchasing) {
            // 복귀 시 구매가 진행 중이면 에러(6)로 처리.
            PlayStore.handlePurchase(6, null)
        }
    }
}
