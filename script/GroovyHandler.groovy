// Default handler: answers each request with its method, path and parameters.
resp.contentType = 'text/plain;charset=UTF-8'
resp.writer.println "${req.method} ${url} ${req.parameterMap.collectEntries { name, values -> [name, values.join(',')] }}"
