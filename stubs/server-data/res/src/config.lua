return { debug = false }
