{"id":"${request.ID}","name":"${request.NAME}"}
