uploaded ${request.file!"nothing"} (${request.memo!""})
