package dev.beldevio.mobile.domain.model

/**
 * 클라우드 저장소를 쓸 수 없을 때의 도메인 예외.
 */
class CloudStorageUnavailable(message: String) : IllegalStateException(message)
