<?xml version="1.0" encoding="UTF-8"?>
<?name Domare per dag?>
<?description Dagens matcher med sina domare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domare per dag</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$matches[generate-id() = generate-id(key('match-day', concat(@year, '-', @doy))[1])]">
			<xsl:sort select="@year" data-type="number"/>
			<xsl:sort select="@doy" data-type="number"/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@dayName, ' ', @date)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('match-day', concat(@year, '-', @doy))[count(. | key('match-id', @id)[1]) = 1]"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'time arena nr teams referees'"/>
				<xsl:with-param name="widths" select="'1 2 1 5 6'"/>
				<xsl:with-param name="heads">Tid|Plan|Nr|Match|Domare</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
